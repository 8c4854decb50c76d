package daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.Programs;
import support.Programs.Result;

/**
 * The daemon with local usbmuxd clients: the stand-ins, the daemon (as root, with the launchctl
 * stand-in on PATH) and `connect` of an iOS phone, then libimobiledevice's idevice_id.
 */
class IosRemoteDebuggingTest {

    static final Path PAIR_RECORD = Paths.get("/private/var/db/lockdown/I1.plist");

    @TempDir
    static Path dir;
    static String serverPort;
    static Process server;
    static Process agent;
    static Process daemon;

    static ProcessBuilder withLaunchctl() {
        ProcessBuilder pb = new ProcessBuilder();
        pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("LAUNCHCTL_LOG", dir.resolve("launchctl.log").toString());
        return pb;
    }

    @BeforeAll
    static void startAll() throws Exception {
        int agentPort = Programs.freePort();
        serverPort = String.valueOf(Programs.freePort());
        Path data = Programs.data(dir, agentPort);
        server = Programs.start(dir, dir.resolve("server.out"), new ProcessBuilder(), "stubs.CloudServerStandIn", serverPort, data.toString());
        agent = Programs.start(dir, dir.resolve("agent.out"), new ProcessBuilder(), "stubs.AgentStandIn", String.valueOf(agentPort), data.toString());
        daemon = Programs.start(dir, dir.resolve("daemon.out"), withLaunchctl(), Programs.macOs("daemon.Daemon"));
        Programs.waitForPort(Integer.parseInt(serverPort));
        Programs.waitForPort(agentPort);
        Programs.waitForPort(Daemon.DAEMON_PORT);
        // The pair record is removed so the connect test can see that connect creates it.
        Files.deleteIfExists(PAIR_RECORD);
    }

    @AfterAll
    static void stopAll() throws Exception {
        for (Process p : new Process[] {daemon, agent, server}) {
            p.destroyForcibly().waitFor();
        }
        Files.deleteIfExists(PAIR_RECORD);
    }

    static String launchctlCalls() throws Exception {
        Path log = dir.resolve("launchctl.log");
        // An empty string when nothing has called launchctl yet.
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    Process connectI1(Path out) throws Exception {
        // Runs connect wrapped by Programs.macOs, unlike connectIsForMacsOnly, which expects a
        // refusal without that wrapper.
        return Programs.start(dir, out, new ProcessBuilder(), Programs.macOs("cli.Cli", "connect", "-udid", "I1", "-ip",
                "127.0.0.1", "-port", serverPort, "-username", "alice", "-password", "secret"));
    }

    @Test
    void repairUnloadsAndLoadsUsbmuxd() throws Exception {
        Files.deleteIfExists(dir.resolve("launchctl.log"));
        // repair must unload and then load the usbmuxd launch daemon, in that order, with -w on
        // both calls.
        assertEquals(0, Programs.run(dir, withLaunchctl(), "", "cli.Cli", "repair").code);
        String plist = " -w /System/Library/LaunchDaemons/com.apple.usbmuxd.plist\n";
        assertEquals("launchctl unload" + plist + "launchctl load" + plist, launchctlCalls());
    }

    @Test
    void connectIsForMacsOnly() throws Exception {
        Result r = Programs.cli(dir, "", "connect", "-udid", "I1", "-ip", "127.0.0.1", "-port", serverPort,
                "-username", "alice", "-password", "secret");
        assertTrue(r.out.contains("iOS remote debugging is only supported on Mac machine"), r.out);
    }

    @Test
    void connectServesOnlyTheReservedPhoneToUsbmuxdClients() throws Exception {
        String load = "launchctl load -w /System/Library/LaunchDaemons/com.apple.usbmuxd.plist\n";
        // Two rounds show that a connect after a finished one sets everything up again.
        for (int round = 0; round < 2; round++) {
            Files.deleteIfExists(dir.resolve("launchctl.log"));
            Path out = dir.resolve("i1-" + round + ".out");
            Process connect = connectI1(out);
            Programs.waitForText(out, "Established Remote Debugging Connection with Device I1", 60);
            Result ids = Programs.exec(new ProcessBuilder("idevice_id", "-l"), "");
            // Polls idevice_id -l up to 20 times, every 500 ms, until I1 is listed.
            for (int i = 0; i < 20 && !ids.out.contains("I1"); i++) {
                Thread.sleep(500);
                ids = Programs.exec(new ProcessBuilder("idevice_id", "-l"), "");
            }
            assertTrue(Files.exists(PAIR_RECORD));
            // usbmuxd must have been unloaded first. The log was cleared at the start of the
            // round.
            assertTrue(launchctlCalls().startsWith("launchctl unload"));
            assertTrue(ids.out.contains("I1"), ids.out);
            assertFalse(ids.out.contains("I2"), ids.out);

            // destroy asks for a normal end rather than a forced one, and after it connect must
            // load usbmuxd again, which the loop below waits up to 10 s for.
            connect.destroy();
            assertTrue(connect.waitFor(30, TimeUnit.SECONDS));
            for (int i = 0; i < 20 && !launchctlCalls().endsWith(load); i++) {
                Thread.sleep(500);
            }
            assertTrue(launchctlCalls().endsWith(load));
            // Once connect has ended, nothing may listen on loopback port 29184.
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", 29184).close());
        }
    }
}
