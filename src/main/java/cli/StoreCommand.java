/*
 * Saves a default server IP, server port and project name to the application properties file. A
 * field is written only when it was given; a null or empty string, or a port still at -1, is
 * skipped. One call can therefore update any subset of the three keys. validateParams checks the
 * IP and port together only when both were supplied.
 */
package cli;

import com.beust.jcommander.Parameter;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class StoreCommand extends Command{
	
	private static Logger _log = Logger.getLogger(ConnectToServerCommand.class);	
	
	@Parameter(names = "-ip", description = "IP of server machine", required = false)
	public String ip;	
	
	/**
	 * -1 is the not-given marker tested in act and validateParams, so a port of -1 passed on the
	 * command line also counts as absent.
	 */
	@Parameter(names = "-port", description = "Port", required = false)
	public int port = -1;	
	
	@Parameter(names = "-project", description = "Project Name", required = false)
	public String projectname = null;
	
	@Override
	public void act() throws Exception {
		if((ip != null) && !ip.isEmpty()){
			Utils.storePropertyAtAppPropFile(Command.StoredData.SERVER_IP.toString(), ip);
		}
		if(port != -1){
			// The port is turned into text by concatenating it with an empty string, so 8080 is
			// stored as "8080".
			Utils.storePropertyAtAppPropFile(Command.StoredData.SEEVER_PORT.toString(),""+port);
		}
		if((projectname != null) && !projectname.isEmpty()){
			Utils.storePropertyAtAppPropFile(Command.StoredData.PROJECT_NAME.toString(), projectname);
		}

	}
	
	@Override
	public String getFailureString(){
		return "Failed to store default data";
	}
	
	@Override
	public String getOperationString(){
		return "Store default data";
	}
	
	@Override
	public void parseParams(){
		commander.addCommand(COMMANDS.STORE.toString(), this);
		commander.parse(getArgs());
	}
	
	@Override
	public void validateParams(){
		// An IP without a port, or a port without an IP, is stored without this check. An empty IP
		// with a port still reaches validateIpAndPort, because only null is tested here.
		if((ip != null) && (port != -1)){
	     	validateIpAndPort(ip,port);	
		}
	}	
	
	public static void printHelp(){
		System.out.println();
		Options options = new Options();
		
		OptionBuilder.withDescription("Cloud server IP");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("cloud server ip");
		options.addOption(OptionBuilder.create("ip"));
		
		OptionBuilder.withDescription("Port");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("port");
		options.addOption(OptionBuilder.create("port"));
		
		OptionBuilder.withDescription("Project Name");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("project name");
		options.addOption(OptionBuilder.create("project"));		

		
		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(100);
		formatter.printHelp(COMMANDS.STORE+" " + " "  + "[-ip <ip>] [-port <port>] [-project <project name>] [-verbose]",
				"Store default data",
				options,
				"");		
	}	

}
