package daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import support.Programs;
import support.Programs.Result;

/**
 * The daemon with the local adb: the cloud server and agent stand-ins, the daemon and `connect`
 * run as a user runs them; Debian's adb talks to the daemon on port 5037.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AndroidRemoteDebuggingTest {

    @TempDir
    static Path dir;
    static Path data;
    static String serverPort;
    static int agentPort;
    static Process server;
    static Process agent;
    static Process daemon;
    static Process connectA1;

    @BeforeAll
    static void startStandIns() throws Exception {
        agentPort = Programs.freePort();
        serverPort = String.valueOf(Programs.freePort());
        data = Programs.data(dir, agentPort);
        server = Programs.start(dir, dir.resolve("server.out"), new ProcessBuilder(), "stubs.CloudServerStandIn", serverPort, data.toString());
        agent = Programs.start(dir, dir.resolve("agent.out"), new ProcessBuilder(), "stubs.AgentStandIn", String.valueOf(agentPort), data.toString());
        Programs.waitForPort(Integer.parseInt(serverPort));
        Programs.waitForPort(agentPort);
        // Stops any adb server that is already running, so port 5037 is left for the daemon and
        // later adb calls talk to it rather than to a real server.
        adb("kill-server");
    }

    @AfterAll
    static void stopAll() throws Exception {
        // A process is null when the test that starts it did not run, so it is skipped. Killing an
        // already ended connectA1 is harmless.
        for (Process p : new Process[] {connectA1, daemon, agent, server}) {
            if (p != null) {
                p.destroyForcibly().waitFor();
            }
        }
        adb("kill-server");
    }

    /**
     * Puts "adb" in front of the given arguments, so the adb found on PATH is run with empty
     * input.
     */
    static Result adb(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "adb";
        System.arraycopy(args, 0, cmd, 1, args.length);
        return Programs.exec(new ProcessBuilder(cmd), "");
    }

    /**
     * Appends the extra arguments in more after the fixed connect options, and leaves the process
     * running with its output in out. For example, more of {"-timeout", "8"} ends the argument
     * list with those two.
     */
    static Process connect(String udid, String user, String password, String project, Path out, String... more) throws IOException {
        String[] args = {"cli.Cli", "connect", "-udid", udid, "-ip", "127.0.0.1", "-port", serverPort, "-username", user,
                "-password", password, "-project", project};
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return Programs.start(dir, out, new ProcessBuilder(), all);
    }

    static void waitUntilGone(String serial) throws Exception {
        // Polls adb devices once a second, up to 20 times, then fails if the serial is still
        // listed.
        for (int i = 0; i < 20 && adb("devices").out.contains(serial); i++) {
            Thread.sleep(1000);
        }
        assertFalse(adb("devices").out.contains(serial));
    }

    @Test
    @Order(0)
    void connectRefusesAnAdbOfAnotherVersion() throws Exception {
        // A fake adb under ANDROID_HOME that only prints an older version string, so connect must
        // refuse before it reaches the daemon.
        Path adb = Files.createDirectories(dir.resolve("sdk/platform-tools")).resolve("adb");
        Files.write(adb, "#!/bin/sh\necho Android Debug Bridge version 1.0.39\n".getBytes(StandardCharsets.UTF_8));
        adb.toFile().setExecutable(true);
        ProcessBuilder pb = new ProcessBuilder();
        pb.environment().put("ANDROID_HOME", dir.resolve("sdk").toString());
        Result r = Programs.run(dir, pb, "", "cli.Cli", "connect", "-udid", "A1", "-ip", "127.0.0.1", "-port", serverPort,
                "-username", "alice", "-password", "secret");
        assertTrue(r.out.contains("Mismatch ADB versions"), r.out);
    }

    @Test
    @Order(1)
    void statusTellsWhetherTheDaemonRuns() throws Exception {
        assertTrue(Programs.cli(dir, "", "status").out.contains("Daemon is not running"));
        daemon = Programs.start(dir, dir.resolve("daemon.out"), new ProcessBuilder(), Programs.macOs("daemon.Daemon"));
        Programs.waitForPort(Daemon.DAEMON_PORT);
        // Asks twice, so a status query is answered and the daemon still answers the next one.
        for (int i = 0; i < 2; i++) {
            assertTrue(Programs.cli(dir, "", "status").out.contains("Daemon is running"));
        }
    }

    @Test
    @Order(2)
    void connectMakesTheDeviceLocalToAdb() throws Exception {
        connectA1 = connect("A1", "alice", "secret", "P1", dir.resolve("a1.out"));
        Programs.waitForText(dir.resolve("a1.out"), "Established Remote Debugging Connection with Device A1", 60);
        // Waits for the adb port to accept connections before adb is called against it.
        Programs.waitForPort(5037);

        assertTrue(adb("devices").out.contains("A1\tdevice"));
        // (?s) lets .* cross the line breaks of the device list.
        assertTrue(adb("devices", "-l").out.matches("(?s).*A1 +device product:redfin model:Pixel_5 device:redfin.*"));
        assertEquals("hello", adb("-s", "A1", "shell", "echo", "hello").out.trim());
        // Works without -s because A1 is then the only device.
        assertEquals("hello", adb("shell", "echo", "hello").out.trim());
        assertEquals("device", adb("-s", "A1", "get-state").out.trim());
        assertEquals("A1", adb("-s", "A1", "get-serialno").out.trim());
        assertEquals(0, adb("-s", "A1", "wait-for-device").code);

        // a client that sends its service request ahead of the transport's answer, as a real adb server allows
        try (Socket s = new Socket("127.0.0.1", 5037)) {
            // Each request carries its length as four hex digits: 0x11 is 17, the length of
            // host:transport:A1, and 0x10 is 16, the length of shell:echo hello. The answer read
            // to the end must be both OKAYs, then the shell output.
            s.getOutputStream().write("0011host:transport:A10010shell:echo hello".getBytes(StandardCharsets.US_ASCII));
            s.setSoTimeout(10000);
            assertEquals("OKAYOKAYhello\n", new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    @Order(3)
    void forwardsGoThroughTheAgentToTheDevice() throws Exception {
        // An echo server on a free port stands in for a port on the device. Its thread sends back
        // one byte from a single connection.
        try (ServerSocket echo = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getOutputStream().write(s.getInputStream().read());
                } catch (IOException e) {
                    // the test fails on its read
                }
            });
            t.start();
            String local = "tcp:" + Programs.freePort();
            assertEquals(0, adb("-s", "A1", "forward", local, "tcp:" + echo.getLocalPort()).code);
            assertTrue(adb("forward", "--list").out.contains("A1 " + local + " tcp:" + echo.getLocalPort()));
            // substring(4) drops the "tcp:" prefix to get the local port number.
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(local.substring(4)))) {
                s.getOutputStream().write(42);
                assertEquals(42, s.getInputStream().read());
            }
            assertEquals(0, adb("forward", "--remove", local).code);
            assertFalse(adb("forward", "--list").out.contains(local));
            // A second forward, which the test does not connect to, lets --remove-all be shown to
            // clear the list.
            assertEquals(0, adb("-s", "A1", "forward", local, "tcp:1").code);
            assertEquals(0, adb("forward", "--remove-all").code);
            assertFalse(adb("forward", "--list").out.contains(local));
        }
    }

    @Test
    @Order(3)
    void aForwardFromATakenPortFails() throws Exception {
        // Holds a loopback port, so a forward whose local side is that port cannot bind, and it
        // must not show up in the forward list.
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String local = "tcp:" + taken.getLocalPort();
            Result r = adb("-s", "A1", "forward", local, "tcp:1");
            assertTrue(r.code != 0 && r.out.contains("cannot bind listener"), r.out);
            assertFalse(adb("forward", "--list").out.contains(local));
        }
    }

    @Test
    @Order(4)
    void trackDevicesSeesASecondDeviceComeAndAKilledToolGo() throws Exception {
        Path track = dir.resolve("track.out");
        // track-devices keeps streaming device changes, so its output goes to a file that is
        // polled and the process is destroyed in finally.
        Process tracker = new ProcessBuilder("adb", "track-devices").redirectErrorStream(true).redirectOutput(track.toFile()).start();
        try {
            Programs.waitForText(track, "A1\tdevice", 10);
            Process connectA2 = connect("A2", "bob", "secret2", "P2", dir.resolve("a2.out"));
            Programs.waitForText(track, "A2\tdevice", 60);
            assertTrue(adb("devices").out.contains("A2\tdevice"));
            // Killing this connect must make the daemon drop A2 while A1 stays listed.
            connectA2.destroyForcibly();
            waitUntilGone("A2");
            assertTrue(adb("devices").out.contains("A1\tdevice"));

            // the daemon takes the same device again; -timeout ends that connect
            Process again = connect("A2", "bob", "secret2", "P2", dir.resolve("a2-again.out"), "-timeout", "8");
            Programs.waitForText(dir.resolve("a2-again.out"), "Established", 30);
            assertTrue(adb("devices").out.contains("A2\tdevice"));
            assertTrue(again.waitFor(30, TimeUnit.SECONDS));
            // Both values are cast to byte because a process exit value carries only its low 8
            // bits, so an error code outside 0 to 255 is compared by those bits.
            assertEquals((byte) cli.Command.Status.ERR_TIMEOUT.getCode(), (byte) again.exitValue());
            waitUntilGone("A2");
        } finally {
            tracker.destroy();
        }
    }

    @Test
    @Order(5)
    void aToolThatFallsSilentIsDropped() throws Exception {
        // Speaks to the daemon the way the tool does, with serialized command objects on its port.
        // One start and one heartbeat are sent, then nothing more, so A2 must first appear and
        // then be dropped.
        try (Socket tool = new Socket("localhost", Daemon.DAEMON_PORT);
                ObjectOutputStream out = new ObjectOutputStream(tool.getOutputStream())) {
            out.writeObject(DaemonData.createStartCommand("127.0.0.1", agentPort, "A2", "android"));
            out.writeObject(DaemonData.createHeartbeatCommand("", agentPort, "A2", "android"));
            out.flush();
            // Polls up to 10 times, every 500 ms, for A2 to be listed.
            for (int i = 0; i < 10 && !adb("devices").out.contains("A2"); i++) {
                Thread.sleep(500);
            }
            assertTrue(adb("devices").out.contains("A2\tdevice"));
            waitUntilGone("A2");
        }
        // Dropping the silent tool must leave A1 listed.
        assertTrue(adb("devices").out.contains("A1\tdevice"));
    }

    @Test
    @Order(5)
    void aSecondStartOfAServedDeviceIsDroppedAndTheFirstKeepsServing() throws Exception {
        try (Socket tool = new Socket("localhost", Daemon.DAEMON_PORT);
                ObjectOutputStream out = new ObjectOutputStream(tool.getOutputStream())) {
            // A1 is already served for connectA1, so the daemon must close this second tool's
            // connection. A read of -1 before the 4 s timeout shows the close, and a timeout fails
            // the test.
            out.writeObject(DaemonData.createStartCommand("127.0.0.1", agentPort, "A1", "android"));
            out.flush();
            tool.setSoTimeout(4000);
            assertEquals(-1, tool.getInputStream().read());
        }
        // The first connection of A1 must still answer.
        assertEquals("hello", adb("-s", "A1", "shell", "echo", "hello").out.trim());
    }

    @Test
    @Order(6)
    void unknownDevicesFailAndKillServerLeavesTheDaemonServing() throws Exception {
        Result r = adb("-s", "NOPE", "shell", "true");
        assertTrue(r.code != 0 && r.out.contains("device 'NOPE' not found"), r.out);
        // kill-server answered by the daemon must not end it: A1 is still listed afterwards.
        assertEquals(0, adb("kill-server").code);
        assertTrue(adb("devices").out.contains("A1\tdevice"));
    }

    @Test
    @Order(7)
    void releasingTheReservationEndsConnectAndFreesTheAdbPort() throws Exception {
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        Files.write(data, text.replace("device A1 android online alice P1", "device A1 android online - -").getBytes(StandardCharsets.UTF_8));
        assertTrue(connectA1.waitFor(25, TimeUnit.SECONDS));
        assertEquals(0, connectA1.exitValue());
        waitUntilGone("A1");
    }

    @Test
    @Order(8)
    void aTakenAdbPortFailsTheStart() throws Exception {
        // The test then binds 5037 itself and accepts and closes every connection in a thread. The
        // thread ends when try-with-resources closes the socket and accept throws.
        adb("kill-server");
        try (ServerSocket taken = new ServerSocket(5037, 50, InetAddress.getLoopbackAddress());
                Socket tool = new Socket("localhost", Daemon.DAEMON_PORT);
                ObjectOutputStream out = new ObjectOutputStream(tool.getOutputStream())) {
            new Thread(() -> {
                try {
                    while (true) {
                        taken.accept().close();
                    }
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }).start();
            out.writeObject(DaemonData.createStartCommand("127.0.0.1", agentPort, "A2", "android"));
            out.flush();
            // a start that failed drops the tool's connection at once, before its 5 s without heartbeats
            tool.setSoTimeout(4000);
            // -1 before the 4 s timeout means the daemon closed the tool's connection. A timeout
            // would throw and fail the test.
            assertEquals(-1, tool.getInputStream().read());
        }
    }
}
