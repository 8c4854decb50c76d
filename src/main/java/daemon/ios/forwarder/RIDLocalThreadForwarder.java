/*
 * Listens on a Unix socket and, for each client connection, opens a socket to the remote agent's
 * debug port. It then runs a RIDSession whose two pipe threads share one pool. Replies pass
 * through filter, which parses the plist and hands it to the first option in handlerChain that
 * accepts it, so device lists and attach notifications are narrowed to this forwarder's id. alive
 * gates the accept loop and the pipes, and close clears it and closes the server socket. The
 * forwarder also tracks sessions that entered Listen state.
 */
package daemon.ios.forwarder;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.experitest.cloudagent.api.AgentTargetedSocketFactory;
import com.google.common.collect.Lists;

import daemon.ios.common.ForwardingServer;
import daemon.ios.common.OrderedPacket;
import daemon.ios.filter.AttachedDeviceFilterOption;
import daemon.ios.filter.BaseFilterOption;
import daemon.ios.filter.DevicelistFilterOption;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.WebServiceException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.xml.sax.SAXException;

public class RIDLocalThreadForwarder implements ForwardingServer {

    private static final int IOS_DEBUG_PORT = 29184;
    public static final String XML_PREFIX = "<?xml";
    private static Logger _log = Logger
            .getLogger(RIDLocalThreadForwarder.class);
    /**
     * Each session takes two pool threads, so at most 50 sessions run at once; further sessions
     * wait in the queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(100);
    private AFUNIXServerSocket serverSocket;
    private Thread acceptThread;
    private Runnable acceptRunnable;
    /**
     * Overwritten for every accepted connection; each session keeps its own reference to its
     * socket.
     */
    private Socket remoteSocket;
    private AtomicBoolean alive;
    /**
     * Device udid, and the only serial number the filter options keep.
     */
    private final String id;
    private List<BaseFilterOption> handlerChain;
    private List<RIDSession> listenSessions = Lists.newArrayList();

    public RIDLocalThreadForwarder(String id) {
        this.id = id;
        this.alive = new AtomicBoolean(false);
        initHandlers();
    }

    /**
     * Order matters: the first option whose isValid is true decides, and BaseFilterOption accepts
     * everything, so it must stay last.
     */
    private void initHandlers() {
        this.handlerChain = Lists.newLinkedList();
        handlerChain.add(new DevicelistFilterOption());
        handlerChain.add(new AttachedDeviceFilterOption());
        // Last catch non-handle command
        handlerChain.add(new BaseFilterOption());
    }

    @Override
    public void close() throws WebServiceException {
        // Cleared first so the accept loop and the pipe loops see isAlive return false.
        this.alive.set(false);
        final StringBuffer buffer = new StringBuffer();
        // The caller's stack is logged at debug level to show where close was called from.
        for (StackTraceElement callingFrame : Thread.currentThread().getStackTrace()) {
            buffer.append(callingFrame.getFileName() + "-" + callingFrame.getMethodName() + ":" + callingFrame.getLineNumber());
        }
        _log.debug(
                "NOT AN ERROR closing added trace " + buffer );
        // shutdown stops queued-up new work from being accepted, while pipes already running keep
        // their threads.
        this.executor.shutdown();
        if (this.acceptThread != null) {
            this.acceptThread.interrupt();
        }

        try {
            if (this.serverSocket != null) {
                // Closing the server socket unblocks accept; the resulting IOException is logged
                // at trace level and the loop exits because alive is false.
                this.serverSocket.close();
            }
        } catch (IOException e) {
            _log.error("", e);
        }
    }

    @Override
    public void bind(final SocketAddress localAddress,
                                            final SocketAddress remoteAddress) throws IOException {

        this.serverSocket = AFUNIXServerSocket
                .bindOn((AFUNIXSocketAddress) localAddress);
        this.alive.set(true);
        this.acceptRunnable = new Runnable() {
            @Override
            public void run() {
                while (isAlive()) {
                    Socket s = null;
                    try {
                        s = serverSocket.accept();
                        // The factory is built for the agent's address and port, while the socket
                        // itself is opened to that host at IOS_DEBUG_PORT.
                        AgentTargetedSocketFactory factory = new AgentTargetedSocketFactory(
                                ((InetSocketAddress) remoteAddress)
                                        .getHostName(), ((InetSocketAddress) remoteAddress)
                                .getPort(), false);
                        remoteSocket = factory
                                .createSocket(
                                        ((InetSocketAddress) remoteAddress)
                                                .getHostName(), IOS_DEBUG_PORT);
                        RIDSession session = new RIDSession(
                                RIDLocalThreadForwarder.this, s, remoteSocket);
                        session.execute(executor);

                    } catch (IOException e) {
                        _log.trace("", e);
                        // A client accepted while the agent is unreachable is closed, not left waiting.
                        IOUtils.closeQuietly(s);
                        continue;
                    }

                }
            }
        };

        this.acceptThread = new Thread(this.acceptRunnable);
        this.acceptThread.start();
    }

    @Override
    public OrderedPacket filter(OrderedPacket packet) {

        // Holds just this forwarder's id, e.g. ["abc"], so the options keep only that device.
        List<String> udids = Lists
                .newArrayList(new String[]{this.id});

        String msg = new String(packet.getData());
        // Example: a 200-character message with the prefix at index 4 is parsed, while one with it
        // at index 50 passes through; messages of 35 characters or fewer only need the prefix
        // somewhere.
        if (msg.length() > 35
                && !msg.substring(0, 30).contains(XML_PREFIX)) {
            // no filter
            return packet;
        }
        // We want to hold the XML part in plist.
        try {
            if (!msg.contains(XML_PREFIX)) {
                // no filter
                return packet;
            }
            // Parsing starts at the prefix, so any header bytes before the XML are skipped.
            NSDictionary plist = (NSDictionary) PropertyListParser.parse(msg
                    .substring(msg.indexOf(XML_PREFIX)).getBytes());

            for (BaseFilterOption filter : this.handlerChain) {
                if (filter.isValid(plist, udids)) {
                    return filter.filter(packet, udids);
                }
            }

        } catch (ParserConfigurationException | ParseException | SAXException | PropertyListFormatException | IOException e) {
            // unparsable messages are passed on unfiltered
        }

        return packet;
    }

    @Override
    public boolean isAlive() {
        return this.alive.get();
    }

    /**
     * Called by RIDSession when its state becomes Listen; removeListenSession runs when either
     * pipe closes its sockets and removes one occurrence.
     */
    public synchronized void addListenSession(RIDSession session) {
        this.listenSessions.add(session);
    }

    public synchronized void removeListenSession(RIDSession session) {
        if (this.listenSessions.contains(session)) {
            this.listenSessions.remove(session);
        }
    }

}
