/*
 * Command that prints the general help text through PrintOuts. It has no options beyond the shared
 * ones and nothing to validate.
 */
package cli;

import org.apache.log4j.Logger;

public class HelpCommand extends Command {

    private static Logger _log = Logger.getLogger(HelpCommand.class);

    public HelpCommand() {
    }

    @Override
    public void act() throws Exception {
        PrintOuts.printHelp();
    }

    @Override
    public String getFailureString() {
        return "Failed to print help";
    }

    @Override
    public String getOperationString() {
        return "Printing help";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.HELP.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {

    }

    /**
     * Usage text for the help command itself, printed directly rather than through a commons-cli
     * formatter.
     */
    public static void printHelpHelp(){
        System.out.println("usage: help");
        System.out.println("Print the descriptions of available commands\n");
    }


}
