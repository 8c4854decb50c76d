/*
 * Prints Cli.VERSION to stdout and logs it, and takes no options. Its help is two fixed lines
 * printed by printHelpVersion rather than built through HelpFormatter.
 */
package cli;

import org.apache.log4j.Logger;

public class VersionCommand extends Command{
	
	private static Logger _log = Logger.getLogger(VersionCommand.class);	
	
	@Override
	public void act() throws Exception{
		System.out.println(Cli.VERSION);
		_log.info("version: " + Cli.VERSION);
	}
	
	@Override
	public String getFailureString(){
		return "Failed to get version";
	}
	
	@Override
	public String getOperationString(){
		return "Get seetest-remote-debugging-cli version";
	}
	
	@Override
	public void parseParams(){
		commander.addCommand(Command.COMMANDS.VERSION.toString(), this);
		commander.parse(getArgs());
	}
	
	@Override
	public void validateParams(){}
	
	public static void printHelpVersion(){
		System.out.println("usage: version");
		System.out.println("Print the product version");
	}
	
}
