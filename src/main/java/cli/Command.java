/*
 * Base of every CLI command. It holds a JCommander parser and the shared -v and -timeout options,
 * defines the status-code and command-word enums, and runs a fixed lifecycle in performCommand.
 * Subclasses supply parseParams, validateParams, act and, optionally, onFinish, and performCommand
 * calls them in that order. onFinish runs once act has been started, even if act throws. The
 * static create factory maps a command word to a subclass, and the static validators throw on bad
 * input.
 */
package cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.net.InetSocketAddress;
import java.security.InvalidParameterException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import utils.AppPropConst;
import utils.Configuration;
import utils.Utils;

public abstract class Command {

    private static Logger _log = Logger.getLogger(Command.class);

    /**
     * Each command instance owns its parser. parseParams registers the instance as a sub-command,
     * so parsing fills its annotated fields, including the inherited verbose and timeout.
     */
    JCommander commander = new JCommander();

    @Parameter(names = "-v", description = "Verbose")
    boolean verbose = false;

    /**
     * Zero means no limit. A positive value runs act under a limit in seconds. A negative value is
     * rejected in performCommand before act runs.
     */
    @Parameter(names = "-timeout", description = "timeoutInSec")
    long timeout = 0; // No Timeout

    public enum Status {
        SUCCESS(0, "done."), 
        ERR_INVALID_COMMAND(-10, "Error: invalid command."), 
        ERR_INVALID_PARAMETER(-11, "Error: invalid parameter."),
        ERR_TIMEOUT(-12, "Error: operation timeout."),
        ERR_OPERATION_FAILED(-100, "Error: operation failed."); 

        private final int mValue;
        private final String mDesc;

        Status(int value, String desc) {
            this.mValue = value;
            this.mDesc = desc;
        }

        public final int getCode() {
            return this.mValue;
        }

        public final String getDescription() {
            return this.mDesc;
        }

        @Override
        public String toString() {
            return this.mDesc;
        }

        /**
         * An unknown code maps to ERR_INVALID_COMMAND rather than to null.
         */
        public static Status find(int errorCode) {
            for (Status s : values()) {
                if (s.getCode() == errorCode) {
                    return s;
                }
            }
            return Status.ERR_INVALID_COMMAND;
        }
    }

    public enum COMMANDS {
        VERSION("version"),
        HELP("help"),
        CONNECT_TO_SERVER("connect"),
        PROJECTS_LIST("projects"),
        REPAIR("repair"),
        LOG_PATH("log"),
        SET_CREDENTIALS("credentials"),
        STORE("store"),
        CLEAN_STORED_DATA("clean"),
        STATUS("status"),
        NOT_SUPPORTED("not_supported");

        private final String mDesc;

        COMMANDS(String desc) {
            this.mDesc = desc;
        }

        public final String getDescription() {
            return this.mDesc;
        }

        @Override
        public String toString() {
            return this.mDesc;
        }

        /**
         * Matches the command word ignoring case. No match yields NOT_SUPPORTED, never null.
         */
        public static COMMANDS find(String description) {
            for (COMMANDS cmd : values()) {
                if (cmd.getDescription().equalsIgnoreCase(description)) {
                    return cmd;
                }
            }
            return COMMANDS.NOT_SUPPORTED;
        }
    }

    /**
     * Keys of entries kept in stored configuration; each takes its text from the AppPropConst
     * constant of the same name.
     */
    public enum StoredData {

        USER_NAME(AppPropConst.USER_NAME.toString()),
        USER_PASSWORD(AppPropConst.USER_PASSWORD.toString()),
        SERVER_IP(AppPropConst.SERVER_IP.toString()),
        SEEVER_PORT(AppPropConst.SEEVER_PORT.toString()),
        PROJECT_NAME(AppPropConst.PROJECT_NAME.toString());

        private final String data;

        StoredData(String data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return this.data;
        }
    }

    private String[] args = null;

    public Command() {
        super();
    }

    /**
     * perform the command
     *
     * @throws Exception
     */

    public abstract void act() throws Exception;

    // expected failure string error message
    public abstract String getFailureString();

    // description of the operation, used in the start/finish log lines
    public abstract String getOperationString();

    public abstract void parseParams();

    public abstract void validateParams();

    public void setArgs(String[] args) {
        this.args = args;
    }

    public String[] getArgs() {
        return this.args;
    }

    public void performCommand(String[] args) throws Exception {

        setArgs(args);

        // Must come first, because the verbose and timeout fields are only set by parsing.
        parseParams();

        // Verbose logging takes effect only from here on, after arguments have been parsed.
        if(verbose) {
            Utils.initLogger(Configuration.getInstance().getLogPath(), true);
        }

        // validate all command's fields.
        validateParams();

        _log.info("Started " + this.getOperationString());
        try {
            // Example: -timeout 30 runs act on a worker thread with a 30-second limit, while the
            // default 0 runs act on this thread with no limit.
            if (timeout > 0) {
                actWithTimeout();
            } else {
                // Reached only when timeout is zero or less, so its only effect is to reject a
                // negative timeout with InvalidParameterException.
                Command.validateTimeout(timeout);
                act();
            }

        } finally {
            // Runs even when act fails or times out, so onFinish can release whatever act started.
            _log.info("Finished " + this.getOperationString());
            onFinish();
        }
    }

    /**
     * Runs act on a single worker thread and waits up to timeout seconds. An exception thrown by
     * act reaches the caller wrapped in ExecutionException. When the limit expires, the worker is
     * interrupted and the TimeoutException is rethrown, which Cli maps to ERR_TIMEOUT.
     */
    private void actWithTimeout() throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<Void> actionCallable = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                act();
                return null;
            }
        };
        Future<Void> future = executor.submit(actionCallable);

        try{
            future.get(this.timeout, TimeUnit.SECONDS);
        }catch (TimeoutException te){
            future.cancel(true);
            throw te;
        } finally {
            // Runs in every outcome: it stops the executor taking work and interrupts the worker
            // thread.
            executor.shutdownNow();
        }
    }

    /**
     * Cleanup hook with an empty default, overridden by commands that hold resources.
     */
    public void onFinish() throws Exception {
    }

    public static void validateTimeout(long timeOutInSec) {
        if (timeOutInSec < 0) {
            throw new InvalidParameterException("Timeout is not a valid number: " + timeOutInSec);
        }
    }

    /**
     * Checks the port, then builds an InetSocketAddress only for the constructor's argument
     * checks. A null ip makes the constructor throw IllegalArgumentException.
     */
    public static void validateIpAndPort(String ip, int port) {
        Command.checkPort(port);
        new InetSocketAddress(ip, port);
    }

    public static void validateUdid(String udid) {
        if (udid == null || udid.isEmpty()) {
            throw new InvalidParameterException("Device UDID (serial number) is empty");
        }
    }

    public static void validateNullOrEmpty(String filed, String FailureMessage) {
        if (filed == null || filed.isEmpty()) {
            throw new InvalidParameterException(FailureMessage);
        }
    }

    /**
     * -1 is the "not given" default of port options and raises InvalidParameterException. Other
     * values outside 0 to 65535, such as 70000 or -5, raise plain IllegalArgumentException. A
     * valid port is returned unchanged.
     */
    public static int checkPort(int port) {
        if (port == -1) {
            throw new InvalidParameterException("Port is empty");
        }

        if ((port < 0) || (port > 65535)) {
            throw new IllegalArgumentException("Port out of range:" + port);
        }
        return port;
    }

    public static Command create(String firstParam)  {

        Command cmd = null;

        // Any word without its own case lands in default and yields UnSupportedCommand.
        switch(COMMANDS.find(firstParam)) {
            case VERSION:
                cmd = new VersionCommand();
                break;
            case HELP:
                cmd = new HelpCommand();
                break;
            case CONNECT_TO_SERVER:
                cmd = new ConnectToServerCommand();
                break;
            case PROJECTS_LIST:
                cmd = new ProjectsListCommand();
                break;
            case REPAIR:
                cmd = new RepairCommand();
                break;
            case LOG_PATH:
                cmd = new LogsPathCommand();
                break;
            case SET_CREDENTIALS:
                cmd = new SetCredentialsCommand();
                break;
            case STORE:
                cmd = new StoreCommand();
                break;
            case STATUS:
                cmd = new StatusCommand();
                break;
            case CLEAN_STORED_DATA:
                cmd = new CleanAllStoredDataCommand();
                break;
            default:
                cmd = new UnSupportedCommand();
                break;
        }
        return cmd;
    }


}
