/*
 * Formats command failures and help text for the console. The three exception printers share one
 * shape. Each prints a header built from the command's getFailureString() and then a
 * Command.Status value picked by the kind of failure, both on stdout. The exception message goes
 * to stderr and the exception itself is logged at warn level. printHelp prints a version header
 * and then calls each command class's static help printer in a fixed order.
 */
package cli;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class PrintOuts {
	
	private static Logger _log = Logger.getLogger(PrintOuts.class);
	
	public static void printParameterException(Command cmd, Exception pe){
		
		System.out.println("-- Error: " + cmd.getFailureString());
		System.out.println("\t" + Command.Status.ERR_INVALID_PARAMETER);
		System.err.println("\t" + pe.getMessage());
		_log.warn(pe);
	}
	
	public static void printTimeOutException(Command cmd, TimeoutException te){
		
		System.out.println("-- Error: " + cmd.getFailureString());
		System.out.println("\t" + Command.Status.ERR_TIMEOUT);
		System.err.println("\t" + te.getMessage());
		_log.warn(te);
	}
	
	public static void printException(Command cmd, Exception e){
		
		System.out.println("-- Error: " + cmd.getFailureString());
		System.out.println("\t" + Command.Status.ERR_OPERATION_FAILED);
		System.err.println("\t" + e.getMessage());
		_log.warn(e);
	}
	
	public static void printConnectionSuccessMessage(String udid){
		System.out.println("Established Remote Debugging Connection" + " with Device " + udid);
		
	}
	
	public static void printHelp(){
		printHeader();
		HelpCommand.printHelpHelp();
		VersionCommand.printHelpVersion();
		ConnectToServerCommand.printHelp();
		ProjectsListCommand.printHelp();
		RepairCommand.printHelp();
		LogsPathCommand.printHelp();
		SetCredentialsCommand.printHelp();
		StoreCommand.printHelp();
		CleanAllStoredDataCommand.printHelp();
		StatusCommand.printHelp();
	}


	/**
	 * Cli.VERSION here is the same value that VersionCommand prints.
	 */
	private static void printHeader() {
		System.out.println();
		System.out.println("------ seetest-remote-debugging-cli " + Cli.VERSION + " ------");
		System.out.println();
		
	}	
}
