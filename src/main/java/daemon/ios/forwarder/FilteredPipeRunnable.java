/*
 * Carries replies from the remote socket back to the local client, passing plist messages through
 * the forwarder's filter while the shared RIDSession still asks for filtering. Each round drains
 * the bytes already available one message at a time, writes the kept results in order, then sleeps
 * 100 ms. Once a stopping state is seen after something was sent, or a read fails, both sockets
 * are closed and the thread ends. Once filtering is turned off, it falls back to the plain copy in
 * PipeRunnable.
 */
package daemon.ios.forwarder;

import com.google.common.collect.Lists;

import daemon.ios.common.ForwardingServer;
import daemon.ios.common.OrderedPacket;
import daemon.ios.common.PipeRunnable;
import daemon.ios.common.SizeTeeInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class FilteredPipeRunnable extends PipeRunnable {
    /**
     * Set by RIDSession right after construction; if run starts while it is still null, the
     * NullPointerException catch ends the thread.
     */
    private RIDSession session;

    public FilteredPipeRunnable(ForwardingServer forwarder, Socket from,
                                Socket to, long timeout) {
        super(forwarder, from, to, timeout);
    }

    public FilteredPipeRunnable(ForwardingServer forwarder, Socket from,
                                Socket to) {
        super(forwarder, from, to);
    }

    //Filter content if in filter mode,
    //otherwise copy
    @Override
    public void run() {
        InputStream globalInput = getInputStream();
        OutputStream out = getOutputStream();

        try {
            boolean canExit = false;
            do {
                canExit = false;
                // Collects the messages of one round so they are written only after the drain, in
                // arrival order.
                List<byte[]> packetToSendList = Lists.newLinkedList();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                SizeTeeInputStream input = new SizeTeeInputStream(globalInput, data);
                DataInputStream dataStream = new DataInputStream(input);
                // Only rounds with bytes already available start reading; a message that arrives
                // in pieces is completed by the blocking reads inside readPlistAndFilter.
                while (globalInput.available() > 0) {
                    byte[] toSend = readPlistAndFilter(data, dataStream);
                    if (toSend != null) {
                        packetToSendList.add(toSend);
                    }
                    Thread.yield();
                }
                for (byte[] toSend : packetToSendList) {
                    out.write(toSend, 0, toSend.length);
                }
                // The session state is only checked after output, so a stop state set before any
                // reply has gone out does not end the loop.
                if (!packetToSendList.isEmpty()) {
                    //Only once something has been sent, check whether the session is done
                    canExit = session.getState() != null && session.getState().isStop();
                }
                Thread.sleep(100);
            } while (forwarder.isAlive()
                    && session.getShouldFilter()
                    && !canExit);
        } catch (IOException | InterruptedException | NullPointerException e) {
            closeSockets();
            return;
        }
        if (forwarder.isAlive() && session.getState()
                .isStop()) {
            // We've got the response, this connection is done.
            closeSockets();
            return;
        }
        // With filtering off, the rest of the connection is relayed unchanged by PipeRunnable.run;
        // a NullPointerException there is taken to mean the socket closed.
        if (forwarder.isAlive() && !session.getShouldFilter()) {
            try {
                super.run();
            } catch (NullPointerException e) {
                //socket closed
            }
        }
    }

    /**
     * Reads one usbmuxd header of four ints (size, version, type, tag), each passed through
     * littleToBig, and returns the bytes to forward, or null when the filter drops the message.
     */
    private byte[] readPlistAndFilter(ByteArrayOutputStream data,
                                      DataInputStream dataStream) throws IOException {
        data.reset();
        // We first parse to see if we also want to filter the data
        int size = littleToBig(dataStream.readInt());
        int version = littleToBig(dataStream.readInt());
        int type = littleToBig(dataStream.readInt());
        int tag = littleToBig(dataStream.readInt());

        // Version 1 with type 8 marks a plist message; its body is size minus the usbmuxd header
        // length, and a size below that length is rejected.
        if (type == TYPE_PLIST && version == PLIST_SUPPORTED_VERSION) {
            int headerLength = OrderedPacket.HeaderType.USBMUXD
                    .getHeader().length;
            if (size < headerLength) {
                throw new IOException("Invalid packet size: " + size);
            }
            byte[] buffer = new byte[size - headerLength];
            dataStream.readFully(buffer);
            OrderedPacket packet = new OrderedPacket(buffer);
            packet = forwarder.filter(packet);
            if (packet != null) {
                packet.addHeader(tag);
            }
            // The new header carries the length of the filtered bytes.
            return packet != null ? packet.getData()
                    : null;
        } else {
            // Other messages pass unchanged: their body is read too, and the tee stream has
            // captured the whole message into data.
            dataStream.readFully(new byte[size - OrderedPacket.HeaderType.USBMUXD.getHeader().length]);
            return Arrays.copyOf(data.toByteArray(), size);
        }
    }

    public void setSession(RIDSession ridSession) {
        this.session = ridSession;
    }

    /**
     * Besides closing the sockets, drops the session from the forwarder's listen list; the cast
     * requires the forwarder to be a RIDLocalThreadForwarder.
     */
    @Override
    protected void closeSockets() {
        super.closeSockets();
        ((RIDLocalThreadForwarder) forwarder).removeListenSession(session);
    }
}
