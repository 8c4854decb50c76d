/*
 * Listens on a local TCP port and hands each accepted connection to a Netty 3 pipeline from
 * SimplePipelineFactory, which is given the remote host and port plus an inner port on the remote
 * side. The constructor resolves both addresses up front. run builds the server and client channel
 * factories, binds the port and waits for the bind. close does nothing until run has set the
 * bootstrap; after that it closes the server channel and releases factory resources on a separate
 * thread.
 */
package daemon.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * A simple Forwarder class can forward data from one {@code SocketAddress} to
 * another.
 */
public class SimpleForwarder {

    private static Logger _log = Logger.getLogger(SimpleForwarder.class);

    public static boolean logTraffic = false;
    /**
     * Set at construction and read by getLastUsedTime and usable.
     */
    private AtomicLong lastUsedTime = new AtomicLong(System.currentTimeMillis());
    private ServerBootstrap bootstrap;
    private ClientSocketChannelFactory clientFactory;

    private ExecutorService clientBossExecutor;
    private ExecutorService bossExecutor;
    private ExecutorService clientExecutor;
    private ExecutorService workerExecutor;
    private Channel mServerChannel;

    private final String mTunnelName;

    private final SocketAddress mLocalAddress;
    private final SocketAddress mRemoteAddress;
    private final int mRemoteInnerTargetPort;

    /**
     * Constructor with explicit parameters
     *
     * @param localPort
     * @param remoteHost
     * @param remotePort
     * @throws UnknownHostException
     */
    public SimpleForwarder(
            String tunnelName,
            int localPort,
            String remoteHost,
            int remotePort,
            int remoteInnerPort) throws UnknownHostException {
        mTunnelName = tunnelName;
        // Only the port from this address is used for binding; the bind below listens on all
        // interfaces.
        mLocalAddress = new InetSocketAddress(InetAddress.getLocalHost(), localPort);
        // Resolving here makes an unknown remote host fail in the constructor with
        // UnknownHostException, before any port is bound.
        mRemoteAddress = new InetSocketAddress(InetAddress.getByName(remoteHost), remotePort);
        mRemoteInnerTargetPort = remoteInnerPort;
    }

    public int getRemotePort() {
        // The cast holds because the constructor always stores an InetSocketAddress.
        return ((InetSocketAddress) mRemoteAddress).getPort();
    }

    /**
     * Start the {@code SimpleForwarder}
     * @throws IOException
     */
    public void run() throws IOException {
        _log.info("Forwarding *:" + ((InetSocketAddress) mLocalAddress).getPort() + " to "
                + ((InetSocketAddress) mRemoteAddress).getHostName() + ':'
                + ((InetSocketAddress) mRemoteAddress).getPort() + " ...");

        // For example, tunnel "abc:tcp:5555" with local port 5555 and remote port 7100 gives the
        // prefix "abc:tcp:5555:5555->7100".
        final String threadNamePrefix = mTunnelName + ":"
                + ((InetSocketAddress) mLocalAddress).getPort()
                + "->" + ((InetSocketAddress) mRemoteAddress).getPort();

        // Each NIO factory takes a boss pool and a worker pool, both cached thread pools here.
        final ChannelFactory serverFactory = new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        clientFactory = new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool());

        bossExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new CustomizableThreadFactory(threadNamePrefix + " srv bos "));
        clientExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new CustomizableThreadFactory(threadNamePrefix + " srv cli "));

        bootstrap = new ServerBootstrap(serverFactory);

        // The pipeline factory gets the host name and the port rather than the socket address.
        final String remoteHost = ((InetSocketAddress) mRemoteAddress).getHostName();
        final int remotePort = ((InetSocketAddress) mRemoteAddress).getPort();

		SimplePipelineFactory spf = new SimplePipelineFactory(clientFactory,
				remoteHost, remotePort, mRemoteInnerTargetPort);
        bootstrap.setPipelineFactory(spf);

        final int localPort = ((InetSocketAddress) mLocalAddress).getPort();
        ChannelFuture bindFuture = bootstrap.bindAsync(new InetSocketAddress(localPort));
        // The channel is kept before the wait so that close can shut it even when the bind fails.
        mServerChannel = bindFuture.getChannel();
        // Blocks until the bind completes. On failure, close releases the factories and the
        // IOException carries the bind cause.
        if (!bindFuture.awaitUninterruptibly().isSuccess()) {
            close();
            throw new IOException("Failed to bind local port " + localPort, bindFuture.getCause());
        }

    }

    public void close() {
        // A null bootstrap means run was never called, so there is nothing to close or release.
        if (bootstrap != null) {
            try {
                // Waits for the server channel to close. An interrupt is logged and the release
                // below still runs.
                final ChannelFuture channelFuture = mServerChannel.close().await();
                if (!channelFuture.isSuccess()) {
                    _log.error("error closing server channel", channelFuture.getCause());
                }
            } catch (InterruptedException e) {
                _log.error("error closing server channel", e);
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bootstrap.releaseExternalResources();
                    clientFactory.releaseExternalResources();
                }
            };
            // releaseExternalResources shuts down the factories' executors and can block until
            // their threads end, so it runs on its own thread to keep close from blocking.
            new Thread(runnable).start();
        }
    }

    /**
     * @return last used time, the creation time if not used since creation
     */
    public long getLastUsedTime() {
        return lastUsedTime.get();
    }

    /**
     * return true if forwarder is running and has been used within the last hour
     * @return
     */
    public boolean usable() {
        // Example: for a forwarder whose run has set the bootstrap and whose lastUsedTime is T,
        // usable is true until T + 3,600,000 ms.
        return (bootstrap != null && (System.currentTimeMillis() - getLastUsedTime() < 60*60*1000)) ;
    }
    /** overrides the default object's toString */
    public String toString() {
        // The timestamp uses the default locale's date-time format.
        return "Forwarder{" + mTunnelName + ":"
                + ((InetSocketAddress) mLocalAddress).getPort()
                + "-->" + getRemotePort()
                + ", " + DateFormat.getDateTimeInstance().format(new Date(getLastUsedTime()))
                + ",usable = " + usable()
                + "}";
    }

    public String getTunnelName() {
        return mTunnelName;
    }
    
    public static final boolean isMac = false;

}
