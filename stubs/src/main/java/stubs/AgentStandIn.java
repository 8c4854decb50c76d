/*
 * Stand-in for the agent machine (the remote machine the phones are plugged into) and its phones:
 * answers the stand-in client package com.experitest.cloudagent.api on 127.0.0.1:<port> and plays
 * the phones of the data file (format: stubs/data.txt, read on every request) whose agent port or
 * agent internal port is <port>.   java -cp <jar> stubs.AgentStandIn <port> <data file>
 *
 * A connection starts with one request line of tab-separated fields, read byte by byte:
 *   relay <n>   (the forwarder trigger) the rest is relayed to 127.0.0.1:<n>; for n = <port>, this
 *               agent's adb server: smart-socket requests host:transport:S, host:tport:serial:S,
 *               host:transport-any, host:tport:any, then shell:CMD (run with /bin/sh -c)
 *   getVersion | getFreePort | startIosDebugServer | stopIosDebugService | getPlistFileById <udid>
 *   | runAdbShell <timeout> <adb args>...: version (the real adb's), -s S shell getprop NAME ('prop'
 *               lines), -s S forward tcp:A tcp:B (127.0.0.1:A relayed to 127.0.0.1:B), -s S forward --remove tcp:A
 *               answered by "OK\n" + result or "ERROR\n" + message, then closed.
 * From startIosDebugServer to stopIosDebugService a usbmuxd for the iOS phones runs on 127.0.0.1:29184:
 * ListDevices, Listen, ReadPairRecord, ReadBUID, Connect (16-byte little-endian header, XML plist).
 */
package stubs;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AgentStandIn {
    static final String VERSION = "1.0-stand-in";
    static final int IOS_DEBUG_PORT = 29184;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Pattern TRANSPORT = Pattern.compile("host:(?:transport:|tport:serial:)(.*)");

    private final int port;
    private final Path dataFile;
    /** adb forward listeners by local port */
    private final Map<Integer, ServerSocket> forwards = new ConcurrentHashMap<>();
    private ServerSocket usbmuxd;

    interface Handler {
        void handle(Socket socket) throws Exception;
    }

    AgentStandIn(int port, Path dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: AgentStandIn <port> <data file>");
            System.exit(2);
        }
        AgentStandIn agent = new AgentStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        ServerSocket server = new ServerSocket(agent.port, 50, LOOPBACK);
        System.out.println("Agent stand-in listening on 127.0.0.1:" + agent.port);
        accept(server, agent::serve);
    }

    /** accepts until the server socket closes; each connection gets a thread and is closed after handling */
    static void accept(ServerSocket server, Handler handler) {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> {
                    try {
                        handler.handle(socket);
                    } catch (Exception e) {
                        // the peer went away or the request failed: just close
                    } finally {
                        close(socket);
                    }
                }).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            line.write(b);
        }
        String[] request = line.toString(StandardCharsets.UTF_8).split("\t");
        if (request[0].equals("relay")) {
            int innerPort = Integer.parseInt(request[1]);
            if (innerPort == port) {
                serveAdb(socket);
            } else {
                relay(socket, new Socket(LOOPBACK, innerPort));
            }
            return;
        }
        byte[] answer;
        try {
            answer = concat(bytes("OK\n"), call(request));
        } catch (Exception e) {
            answer = bytes("ERROR\n" + e.getMessage());
        }
        socket.getOutputStream().write(answer);
    }

    private byte[] call(String[] request) throws Exception {
        switch (request[0]) {
        case "getVersion":
            return bytes(VERSION);
        case "getFreePort":
            try (ServerSocket free = new ServerSocket(0, 1, LOOPBACK)) {
                return bytes(String.valueOf(free.getLocalPort()));
            }
        case "runAdbShell":
            return bytes(adb(Arrays.copyOfRange(request, 2, request.length)));
        case "startIosDebugServer":
            startUsbmuxd();
            return bytes("true");
        case "stopIosDebugService":
            stopUsbmuxd();
            return bytes("true");
        case "getPlistFileById":
            byte[] record = pairRecord(data(), request[1]);
            if (record == null) {
                throw new IllegalArgumentException("No pair record for device " + request[1]);
            }
            return record;
        default:
            throw new IllegalArgumentException("Unknown request " + request[0]);
        }
    }

    // Data file

    private List<String[]> data() throws IOException {
        return Files.readAllLines(dataFile).stream().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.split("\\s+")).collect(Collectors.toList());
    }

    /** the 'device' lines of this agent's phones of the type, in file order */
    private List<String[]> phones(List<String[]> data, String type) {
        String me = String.valueOf(port);
        return data.stream().filter(f -> f[0].equals("device") && f[2].equals(type) && (f[7].equals(me) || f[9].equals(me)))
                .collect(Collectors.toList());
    }

    private static int indexOf(List<String[]> phones, String udid) {
        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i)[1].equals(udid)) {
                return i;
            }
        }
        return -1;
    }

    private byte[] pairRecord(List<String[]> data, String udid) throws IOException {
        for (String[] f : data) {
            if (f[0].equals("pairrecord") && f[1].equals(udid) && indexOf(phones(data, "ios"), udid) >= 0) {
                return Files.readAllBytes(dataFile.toAbsolutePath().getParent().resolve(f[2]));
            }
        }
        return null;
    }

    // The agent machine's adb

    private String adb(String[] args) throws Exception {
        if (args.length == 1 && args[0].equals("version")) {
            Process p = new ProcessBuilder("adb", "version").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        }
        List<String[]> data = data();
        if (args.length != 5 || !args[0].equals("-s")) {
            throw new IllegalArgumentException("error: the agent stand-in does not run adb " + String.join(" ", args));
        }
        String serial = args[1];
        if (indexOf(phones(data, "android"), serial) < 0) {
            throw new IllegalArgumentException("error: device '" + serial + "' not found");
        }
        if (args[2].equals("shell") && args[3].equals("getprop")) {
            for (String[] f : data) {
                if (f[0].equals("prop") && f[1].equals(serial) && f[2].equals(args[4])) {
                    return String.join(" ", Arrays.copyOfRange(f, 3, f.length)) + "\n";
                }
            }
            return "\n";
        }
        if (args[2].equals("forward") && args[3].equals("--remove")) {
            ServerSocket listener = forwards.remove(tcpPort(args[4]));
            if (listener == null) {
                throw new IllegalArgumentException("error: listener '" + args[4] + "' not found");
            }
            listener.close();
            return "";
        }
        if (args[2].equals("forward")) {
            int target = tcpPort(args[4]);
            ServerSocket listener = new ServerSocket(tcpPort(args[3]), 50, LOOPBACK);
            forwards.put(listener.getLocalPort(), listener);
            new Thread(() -> accept(listener, s -> relay(s, new Socket(LOOPBACK, target)))).start();
            return "";
        }
        throw new IllegalArgumentException("error: the agent stand-in does not run adb " + String.join(" ", args));
    }

    private static int tcpPort(String endPoint) {
        return Integer.parseInt(endPoint.substring("tcp:".length()));
    }

    /** the agent's adb server for its Android phones, on a connection relayed to the agent's own port */
    private void serveAdb(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            byte[] length = new byte[4];
            in.readFully(length);
            byte[] text = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
            in.readFully(text);
            String request = new String(text, StandardCharsets.UTF_8);
            if (request.startsWith("shell:")) {
                out.write(bytes("OKAY"));
                shell(socket, request.substring(6));
                return;
            }
            List<String[]> android = phones(data(), "android");
            Matcher transport = TRANSPORT.matcher(request);
            boolean any = request.equals("host:transport-any") || request.equals("host:tport:any");
            // Unlike the real adb server, which fails host:transport-any and host:tport:any with
            // "more than one device/emulator" when several devices are attached, this stub always
            // picks the first of this agent's Android phones in file order.
            int phone = any ? (android.isEmpty() ? -1 : 0) : transport.matches() ? indexOf(android, transport.group(1)) : -1;
            if (phone < 0) {
                out.write(fail(any ? "no devices/emulators found" : transport.matches()
                        ? "device '" + transport.group(1) + "' not found" : "unsupported service: " + request));
                return;
            }
            // host:tport: answers the transport id after OKAY (8 bytes, little-endian)
            byte[] id = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(phone + 1).array();
            out.write(request.startsWith("host:tport:") ? concat(bytes("OKAY"), id) : bytes("OKAY"));
        }
    }

    private static byte[] fail(String message) {
        byte[] text = bytes(message);
        return concat(bytes(String.format("FAIL%04x", text.length)), text);
    }

    /** runs the command (an interactive shell if empty); its output and the connection's input are relayed */
    private static void shell(Socket socket, String command) throws Exception {
        // Unlike adbd, which gives an empty shell: request a pseudo-terminal, this stub runs
        // /bin/sh -i on plain pipes, so there is no terminal echo, line editing or window size.
        String[] sh = command.isEmpty() ? new String[] { "/bin/sh", "-i" } : new String[] { "/bin/sh", "-c", command };
        Process p = new ProcessBuilder(sh).redirectErrorStream(true).start();
        Thread input = new Thread(() -> {
            try (OutputStream stdin = p.getOutputStream()) {
                copy(socket.getInputStream(), stdin);
            } catch (IOException e) {
                // the process or the connection ended
            }
        });
        input.setDaemon(true);
        input.start();
        copy(p.getInputStream(), socket.getOutputStream());
        p.waitFor();
    }

    // usbmuxd for the iOS phones

    private synchronized void startUsbmuxd() throws IOException {
        if (usbmuxd == null) {
            ServerSocket server = new ServerSocket(IOS_DEBUG_PORT, 50, LOOPBACK);
            usbmuxd = server;
            new Thread(() -> accept(server, this::serveUsbmuxd)).start();
        }
    }

    private synchronized void stopUsbmuxd() throws IOException {
        if (usbmuxd != null) {
            usbmuxd.close();
            usbmuxd = null;
        }
    }

    private void serveUsbmuxd(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            byte[] header = new byte[16];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int tag = h.getInt(12);
            byte[] body = new byte[h.getInt(0) - 16];
            in.readFully(body);
            NSDictionary request = (NSDictionary) PropertyListParser.parse(body);
            List<String[]> data = data();
            List<String[]> ios = phones(data, "ios");
            switch (request.get("MessageType").toString()) {
            case "ListDevices":
                NSDictionary[] list = new NSDictionary[ios.size()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = attached(ios, i);
                }
                send(out, dict("DeviceList", new NSArray(list)), tag);
                break;
            case "Listen":
                send(out, result(0), tag);
                for (int i = 0; i < ios.size(); i++) {
                    send(out, attached(ios, i), 0);
                }
                break;
            case "ReadPairRecord":
                byte[] record = pairRecord(data, request.get("PairRecordID").toString());
                send(out, record == null ? result(2) : dict("PairRecordData", new NSData(record)), tag);
                break;
            case "ReadBUID":
                send(out, dict("BUID", data.stream().filter(f -> f[0].equals("buid")).findFirst().get()[1]), tag);
                break;
            case "Connect":
                int device = ((NSNumber) request.get("DeviceID")).intValue();
                // PortNumber is in network byte order
                int devicePort = Short.toUnsignedInt(Short.reverseBytes((short) ((NSNumber) request.get("PortNumber")).intValue()));
                if (device < 1 || device > ios.size()) {
                    send(out, result(2), tag);
                    break;
                }
                Socket target;
                try {
                    target = new Socket(LOOPBACK, devicePort);
                } catch (IOException e) {
                    send(out, result(3), tag);
                    break;
                }
                send(out, result(0), tag);
                relay(socket, target);
                return;
            default:
                send(out, result(1), tag);
            }
        }
    }

    /** the Attached entry of phone i, DeviceID i + 1 */
    private static NSDictionary attached(List<String[]> ios, int i) {
        return dict("DeviceID", i + 1, "MessageType", "Attached", "Properties", dict("ConnectionSpeed", 480000000,
                "ConnectionType", "USB", "DeviceID", i + 1, "LocationID", 0, "ProductID", 0x12a8, "SerialNumber", ios.get(i)[1]));
    }

    private static NSDictionary result(int number) {
        return dict("MessageType", "Result", "Number", number);
    }

    private static NSDictionary dict(Object... keysAndValues) {
        NSDictionary dict = new NSDictionary();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dict;
    }

    /** one write() per message: the daemon parses replies as they come */
    private static void send(OutputStream out, NSDictionary message, int tag) throws IOException {
        byte[] body = bytes(message.toXMLPropertyList());
        out.write(ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(16 + body.length).putInt(1).putInt(8).putInt(tag).put(body).array());
    }

    // Relaying

    /** copies both ways until both directions ended (each ends with a half-close, or closes both on error) */
    private static void relay(Socket a, Socket b) throws InterruptedException {
        Thread back = new Thread(() -> pipe(b, a));
        back.start();
        pipe(a, b);
        back.join();
        close(b);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            copy(from.getInputStream(), to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
