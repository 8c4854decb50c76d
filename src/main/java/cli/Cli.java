/*
 * Entry point that loads the configuration, turns the first argument into a Command, runs it, and
 * converts the outcome into a process exit code. Each exception type caught in main selects a
 * Status code. Every path, success included, ends in System.exit.
 */
package cli;

import com.beust.jcommander.ParameterException;

import java.net.ConnectException;
import java.security.InvalidParameterException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import utils.Configuration;

final public class Cli {

    private static Logger _log = Logger.getLogger(Cli.class);

    /**
     * Comes from the JAR manifest's implementation version, with fixed fallback text when none is
     * available, for example when the program runs outside a packaged JAR.
     */
    public static final String VERSION = initVersion();

    public static final String PRODUCT_NAME = "seetest-remote-debugging-cli";

    public static void main(String[] args) {

        Configuration.getInstance().initConfiguration(PRODUCT_NAME, false);
        Command cmd = null;
        try {
            // A missing argument and an unknown command word both take the invalid-command path,
            // so Command.create only ever receives a recognized word here.
            if(emptyParams(args)) {
                throw new UnSupportedCommandException();
            }
            cmd = Command.create(args[0]);
            cmd.performCommand(args);
        }catch (UnSupportedCommandException use) {
            handleInvalidCommand();
            System.exit(Command.Status.ERR_INVALID_COMMAND.getCode());
        } catch (ParameterException | InvalidParameterException pe) {
            PrintOuts.printParameterException(cmd, pe);
            System.exit(Command.Status.ERR_INVALID_PARAMETER.getCode());
        } catch (ConnectException ce) {
            System.exit(Command.Status.ERR_OPERATION_FAILED.getCode());
        } catch (TimeoutException te) {
            PrintOuts.printTimeOutException(cmd, te);
            System.exit(Command.Status.ERR_TIMEOUT.getCode());
        } catch(Exception e){
            PrintOuts.printException(cmd, e);
            System.exit(Command.Status.ERR_OPERATION_FAILED.getCode());
        }
        System.exit(Command.Status.SUCCESS.getCode());
    }

    private static boolean emptyParams(String[] args) {
        // Example: "Connect" matches CONNECT_TO_SERVER regardless of case and returns false. "foo"
        // and the literal word "not_supported" both map to NOT_SUPPORTED and return true.
        return args == null || args.length == 0 || Command.COMMANDS.find(args[0]) == Command.COMMANDS.NOT_SUPPORTED;
    }

    private static void handleInvalidCommand() {
        _log.error(Command.Status.ERR_INVALID_COMMAND.getDescription());
        PrintOuts.printHelp();
    }


    private static String initVersion() {
        String version = Cli.class.getPackage().getImplementationVersion();
        return version != null ? version : "unknown version";
    }

}
