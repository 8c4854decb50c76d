/*
 * Reports whether the daemon answers on Daemon.DAEMON_PORT. act builds an InterProcessForwarder
 * for that port and then calls the static validateDaemonStatus. A DaemonIsNotRunningException
 * becomes a printed message, while any other exception leaves act. No command name is registered
 * and no arguments are parsed.
 */
package cli;

import daemon.Daemon;

import forwarder.InterProcessForwarder;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class StatusCommand extends Command {
	
	@Override
	public void act() throws Exception{
		// Only the constructor's effect is used; the new object is not kept.
		new InterProcessForwarder(null,Daemon.DAEMON_PORT,null);
		try{
			InterProcessForwarder.validateDaemonStatus();
			System.out.println("Daemon is running");
		} catch (DaemonIsNotRunningException e){
			System.out.println("Daemon is not running. The daemon is required for the proper functionality of the Remote Debugging tool");
		}	
	}
	@Override
	public String getFailureString(){
		return "Failed to retrieve status from daemon";
	}
	
	@Override
	public String getOperationString(){
		return "retrieving status from daemon";
	}
	
	@Override
	public void parseParams(){}
	
	@Override
	public void validateParams(){}	
	
	public static void printHelp(){
		System.out.println();
		Options options = new Options();
		
		OptionBuilder.withDescription("Status");
		options.addOption(OptionBuilder.create("v"));
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(100);
		formatter.printHelp(COMMANDS.STATUS + " " + "[-verbose]",
							"Get daemon status ",
							options,
							"");
	}
}
