package daemon.android;

/**
 * Listener for ADBState changes 
 *
 */
public interface ADBStateChange {
    /**
     * Will be called upon a change in state 
     */
    void onStateChange();
}
