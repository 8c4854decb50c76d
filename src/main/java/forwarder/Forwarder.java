/*
 * Relays TCP traffic from a local port to a remote host and port with Netty 3. run binds a server
 * socket whose pipelines each open a client connection to the remote target and pass bytes both
 * ways. All connection handlers share lastUsedTime, which usable checks to treat the forwarder as
 * idle after an hour, and they also share the channels group. close tears down the server channel
 * and then releases the thread pools, and it only does anything after run. Subclasses can replace
 * run and close entirely, as BaseForwarder does.
 */
package forwarder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * redirects incoming traffic from a local port to the given remote port
 *
 */
public class Forwarder {

    private static Logger _log = Logger.getLogger(Forwarder.class);

    protected final SocketAddress localAddress;
    protected final SocketAddress remoteAddress;
    private ServerBootstrap bootstrap;
    /**
     * Starts at construction time, so a forwarder that never carries traffic still counts as used
     * for its first hour.
     */
    private AtomicLong lastUsedTime = new AtomicLong(System.currentTimeMillis());

    private ClientSocketChannelFactory clientFactory;

    private ExecutorService clientBossExecutor;
    private ExecutorService bossExecutor;
    private ExecutorService clientExecutor;
    private ExecutorService workerExecutor;


    private Channel serverChannel;

    protected String name;
	public static boolean logTraffic = false;
	public static final boolean isMac = false;

    /**
     * List of channels that start through this forwarder
     */
    private ChannelGroup channels = new DefaultChannelGroup();
	/**
	 * Stays 0 when the SocketAddress constructor is used. It is passed to each connection handler
	 * to build the trigger written first on every outbound connection.
	 */
	private int mRemoteInnerTargetPort;

    /**
     * @param localPort  - local port traffic will be redirected from
     * @param remoteHost - remote host traffic will be redirected to
     * @param remotePort - remote port traffic will be redirected to
     * @throws java.net.UnknownHostException
     */
    public Forwarder(String tunnelName, int localPort, String remoteHost, int remotePort, int remoteInnerPort) throws UnknownHostException {
        // The local address comes from the host's own name lookup; both lookups can throw
        // UnknownHostException before any field is set.
        this(tunnelName, new InetSocketAddress(InetAddress.getLocalHost(), localPort), new InetSocketAddress(InetAddress.getByName(remoteHost), remotePort));
        this.mRemoteInnerTargetPort = remoteInnerPort;
    }

    public Forwarder(String tunnelName, SocketAddress local, SocketAddress remote) {
        name = tunnelName;
        localAddress = local;
        remoteAddress = remote;
    }

    @Deprecated
    public int getLocalPort() {
        if (localAddress instanceof InetSocketAddress) {
            return ((InetSocketAddress) localAddress).getPort();
        } else {
            // Only InetSocketAddress carries a port, so any other SocketAddress type ends here.
            throw new NotImplementedException("port cannot be retrieved for AFUNIXSocketAddress");
        }
    }

    public int getRemotePort() {
        return ((InetSocketAddress) remoteAddress).getPort();
    }

    public ChannelGroup getChannels() {
        return channels;
    }

    public void run() throws IOException {
        _log.info("Forwarding *:" + ((InetSocketAddress) localAddress).getPort() + " to "
                + ((InetSocketAddress) remoteAddress).getHostName() + ':'
                + ((InetSocketAddress) remoteAddress).getPort() + " ...");

        // For example, tunnel name tun, local port 8080 and remote port 9090 give thread names
        // starting with tun:8080->9090 srv bos .
        final String threadNamePrefix = name+":"+((InetSocketAddress) localAddress).getPort()+"->"+((InetSocketAddress) remoteAddress).getPort();
        // A core size of 0 with a SynchronousQueue means every submitted task gets its own thread
        // right away, and threads idle for 60 seconds are removed.
        bossExecutor = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new CustomizableThreadFactory(threadNamePrefix + " srv bos "));

        clientExecutor = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new CustomizableThreadFactory(threadNamePrefix + " srv cli "));

        // The server factory uses one pool for accepting connections and one for I/O on them; the
        // client factory built below does the same for outbound sockets.
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(bossExecutor, clientExecutor));
        clientBossExecutor = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new CustomizableThreadFactory(threadNamePrefix + " wrk bos "));

        workerExecutor = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new CustomizableThreadFactory(threadNamePrefix + " wrk cli "));

        clientFactory = new NioClientSocketChannelFactory(clientBossExecutor, workerExecutor);

        bootstrap.setPipelineFactory(new ForwardPipelineFactory(clientFactory, ((InetSocketAddress) remoteAddress).getHostName(), ((InetSocketAddress) remoteAddress).getPort(), this.mRemoteInnerTargetPort, lastUsedTime, channels));
        // Binding to an address built from the port alone listens on every local interface, not
        // just the host held in localAddress.
        serverChannel = bootstrap.bind(new InetSocketAddress(((InetSocketAddress) localAddress).getPort()));
    }

    public void close() {
        if (bootstrap != null) {
            final ServerBootstrap serverBootstrap = bootstrap;
            // Clearing bootstrap first makes a repeated close a no-op and makes usable return
            // false from then on.
            bootstrap = null;
            if (serverChannel != null) {
                try {
                    // Waits until the listening socket is closed, so no new connections arrive
                    // while resources are released.
                    final ChannelFuture channelFuture = serverChannel.close().await();
                    if (!channelFuture.isSuccess()) {
                        _log.error("error closing server channel", channelFuture.getCause());
                    }

                } catch (InterruptedException e) {
                    _log.error("error closing server channel", e);
                }
            }

                    // Releasing external resources shuts down the executors, so it runs on its own
                    // thread and close returns without waiting for that.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                serverBootstrap.releaseExternalResources();
                clientFactory.releaseExternalResources();
                        }
                    };

            new Thread(runnable).start();
        }
    }

    public long getLastUsedTime() {
        return lastUsedTime.get();
    }

    /**
     * @return true if the forwarder is open and was active in the last hour
     */
    public boolean usable() {
        // 60 * 60 * 1000 is 3,600,000 ms. With the last use 30 minutes ago the gap is 1,800,000,
        // so an open forwarder is still usable.
        return bootstrap != null && (System.currentTimeMillis() - getLastUsedTime()) < 60 * 60 * 1000;
    }

    @Override
    public String toString() {
        return "Forwarder{" +
                name + ":" + ((InetSocketAddress) localAddress).getPort() + "-->" + getRemotePort() +
                ", " + DateFormat.getDateTimeInstance().format(new Date(getLastUsedTime())) +
                ",usable = " + usable() + "" +
                " channels = (" + channels.size() + ")" + Arrays.toString(channels.toArray()) +
                '}';
    }

    public String getName() {
        return name;
    }
}
