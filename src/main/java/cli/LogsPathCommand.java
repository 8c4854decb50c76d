/*
 * Prints the log path from the Configuration singleton to stdout and writes the same path to the
 * log. Its only parsing step is registering itself under the LOG_PATH command name, and it has
 * nothing to validate. printHelp is static and builds its usage text from a new Options set that
 * holds only the -v flag, so it does not depend on any parsed instance.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Configuration;

public class LogsPathCommand extends Command{
	
	private static Logger _log = Logger.getLogger(LogsPathCommand.class);	
	
	@Override
	public void act() throws Exception{
		System.out.println(Configuration.getInstance().getLogPath());
		_log.info("log path: " + Configuration.getInstance().getLogPath());
	}
	
	@Override
	public String getFailureString(){
		return "Failed to get log path";
	}
	
	@Override
	public String getOperationString(){
		return "Getting log path";
	}
	
	@Override
	public void parseParams(){
		commander.addCommand(Command.COMMANDS.LOG_PATH.toString(), this);
		commander.parse(getArgs());
	}
	
	@Override
	public void validateParams(){}
	
	
	
	
	public static void printHelp(){
		System.out.println();
		Options options = new Options();
		
		// OptionBuilder keeps its settings in static state until create() is called, so the
		// description must be set just before create("v") and nothing else may touch OptionBuilder
		// in between.
		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(100);
		formatter.printHelp(Command.COMMANDS.LOG_PATH+" "  + "[-verbose]",
							"Path to log file",
							options,
							"");		
	}

	
	
	
	

}
