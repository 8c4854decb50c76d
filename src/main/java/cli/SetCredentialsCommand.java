/*
 * Prompts on the console for a user name and a password and writes both to the application
 * properties file through Utils. It takes no credentials from the command line: the userName and
 * password fields are filled only inside act, and parseParams just registers the command name.
 * Each value goes through validateNullOrEmpty right after it is read, before the next prompt. Both
 * values are written only after both checks.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class SetCredentialsCommand extends Command{
	
	private static Logger _log = Logger.getLogger(SetCredentialsCommand.class);	
	
	public String userName = null;
	
	public String password = null;
	
	@Override
	public void act() throws Exception{
		System.out.println("UserName:");
		userName = Utils.readUserNameFromConsole();
		validateNullOrEmpty(userName, "User name is empty");
		System.out.println("Password:");
		password = String.valueOf(Utils.readPasswordFromConsole());
		validateNullOrEmpty(password, "Password is empty");
		Utils.storeUserNameAtAppPropFile(userName);
		Utils.storePasswordAtAppPropFile(password);
	}
	
	@Override
	public String getFailureString(){
		return "Failed to store username and password";
	}
	
	@Override
	public String getOperationString(){
		return "Storing username and password";
	}
	
	@Override
	public void parseParams(){
		commander.addCommand(COMMANDS.SET_CREDENTIALS.toString(), this);
		commander.parse(getArgs());
		}
	
	@Override
	public void validateParams(){
		
	}
	
	
	public static void printHelp(){
		System.out.println();
		Options options = new Options();
		
		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(100);
		formatter.printHelp(COMMANDS.SET_CREDENTIALS+" "  + "[-verbose]",
							"Store username and password",
							options,
							"");				
		
		}



}
