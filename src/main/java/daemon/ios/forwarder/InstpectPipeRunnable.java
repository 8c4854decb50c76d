/*
 * Relays requests from the local client to the remote socket while reading each plist's
 * MessageType to set the shared RIDSession state. Each iteration reads one usbmuxd header through
 * a tee stream that collects the bytes consumed, then the body by the header's size. It parses the
 * XML body when present, then always writes the collected bytes on, even after a parse error. The
 * loop ends at end of stream or a broken connection (closing both sockets), when the forwarder
 * stops, when filtering turns off, or after a stopping state. With filtering off,
 * the rest of the connection is copied directly by PipeRunnable.
 */
package daemon.ios.forwarder;

import daemon.ios.common.ForwardingServer;
import daemon.ios.common.PipeRunnable;
import daemon.ios.common.SizeTeeInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class InstpectPipeRunnable extends PipeRunnable {

    public static final String XML_PREFIX = "<?xml";
    /**
     * Set by RIDSession before execution; both pipes of one connection share it.
     */
    private RIDSession session;
    private static Logger _log = Logger
            .getLogger(RIDLocalThreadForwarder.class);

    public InstpectPipeRunnable(ForwardingServer forwarder, Socket from,
                                Socket to) {
        super(forwarder, from, to);
    }

    public void setSession(RIDSession session) {
        this.session = session;
    }

    //Inspect the message type of each request and forward it,
    //copy directly once no longer filtering
    @Override
    public void run() {
        InputStream globalInput = getInputStream();
        OutputStream out = getOutputStream();
        while (true) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            SizeTeeInputStream input = new SizeTeeInputStream(globalInput, data);
            try {
                // The bytes forwarded in the finally block are exactly those of one message, its
                // header and its whole body, pulled through the tee stream during this call.
                String plist = getMessageTypeResult(input);
                if (plist != null) {
                    session.setState(SessionState.getFromMessageType(plist));
                }
                Thread.sleep(10);
            } catch (EOFException | SocketException e) {
                // The client left or the connection broke, so both sockets are closed.
                closeSockets();
                break;
            } catch (IOException | InterruptedException | XMLStreamException e) {
                _log.warn(e.getMessage());
            } finally {
                try {
                    out.write(data.toByteArray(), 0, data.size());
                } catch (IOException e) {

                    _log.error("could not forward msg", e);
                }
            }

            // A null state, before any MessageType has been read, keeps the loop running.
            if (!forwarder.isAlive() || !session.getShouldFilter()
                    || (session.getState() != null && session.getState().isStop())) {
                break;
            }
        }

        try {
            if (forwarder.isAlive() && !session.getShouldFilter()) {
                super.run();
            }
        } catch (Exception e) {
            _log.trace(e);
        }

    }

    @Override
    protected void closeSockets() {
        super.closeSockets();
        ((RIDLocalThreadForwarder) forwarder).removeListenSession(session);
    }

    //Read the usbmuxd header and, for plist messages, the MessageType value; null otherwise.
    private String getMessageTypeResult(InputStream input)
            throws XMLStreamException, IOException {
        DataInputStream dataStream = new DataInputStream(input);
        // Usbmuxd header: size, version, type, tag
        int size = littleToBig(dataStream.readInt());
        int version = littleToBig(dataStream.readInt());
        int type = littleToBig(dataStream.readInt());
        littleToBig(dataStream.readInt());
        // The body is read by the size in the header, so the next header starts after it.
        byte[] body = new byte[size - 16];
        dataStream.readFully(body);

        // Version 1 with type 8 marks a plist message; every other header yields null and leaves
        // the session state unchanged.
        if (type == TYPE_PLIST && version == PLIST_SUPPORTED_VERSION) {
            return readMsgTypeFromXML(new ByteArrayInputStream(body));
        } else {
            return null;
        }
    }

    public String readMsgTypeFromXML(InputStream is) throws XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // DTD support and external entities are turned off, so the reader does not process
        // declarations or fetch entities named in the message.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = null;

        try {
            reader = inputFactory.createXMLStreamReader(is);
            return readDocument(reader);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Scans start elements for a key whose text is MessageType and returns the text of the element
     * after it, or null if the document has none.
     */
    private String readDocument(XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    String elementName = reader.getLocalName();
                    if (elementName.equals("key")) {
                        if ("MessageType".equals(reader.getElementText())) {
                            // After getElementText the reader sits on the key's end tag; the two
                            // steps pass one in-between event, such as indentation text, and land
                            // on the value's start tag. Any other layout makes getElementText
                            // throw, which run logs.
                            reader.next();
                            reader.next();
                            return reader.getElementText();
                        }
                    }
                    break;
            }
        }
        return null;
    }

}
