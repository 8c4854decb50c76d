/*
 * Unchecked exception with a fixed message saying the required daemon is not alive.
 */
package cli;

public class DaemonIsNotRunningException  extends RuntimeException {

    private static final String message = "Daemon is not alive. The daemon is required for the proper functionality of the Remote Debugging tool";

    public DaemonIsNotRunningException() {
        super(message);
    }
}
