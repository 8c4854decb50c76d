/*
 * Command that deletes all stored data, credentials included, by calling Utils.cleanAllStoredData.
 * It has no options of its own beyond the shared -v and -timeout flags, so validateParams has
 * nothing to check.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class CleanAllStoredDataCommand extends Command {

	private static Logger _log = Logger.getLogger(CleanAllStoredDataCommand.class);
	
	public CleanAllStoredDataCommand(){
	}
	
	@Override
	public void act() throws Exception {
		Utils.cleanAllStoredData();
	}

	@Override
	public String getFailureString() {
		return "Failed to clean stored data";
	}

	@Override
	public String getOperationString() {
		return "Cleaning stored data";
	}
	
	@Override
	public void parseParams() {
		// Registering this object under the command word lets JCommander accept that word as the
		// first argument and fill the inherited option fields.
		commander.addCommand(COMMANDS.CLEAN_STORED_DATA.toString(), this);
        commander.parse(getArgs());
	}

	@Override
	public void validateParams() {
		
	}
	
	/**
	 * Prints usage for this command with commons-cli, listing only the verbose flag.
	 */
	public static void printHelp(){
		System.out.println();

        Options options =  new Options();
        OptionBuilder.withDescription( "Verbose" );
        options.addOption( OptionBuilder.create( "v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.CLEAN_STORED_DATA + " " + "[-verbose]", "Clean all stored data(including credentials) ", options, "");
	}
}
