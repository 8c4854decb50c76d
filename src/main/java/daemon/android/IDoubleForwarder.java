package daemon.android;

interface IDoubleForwarder<T, V> {
    /**
     * represents an end point for a double forwarder on a remote agent
     */
    public static interface IEndPoint<T, V> {
        T getType();

        V getValue();
    }

    void start();

    void stop();

    IEndPoint<T, V> getLocalEndPoint();

    IEndPoint<T, V> getRemoteEndPoint();

    String getDeviceSerial();
}
