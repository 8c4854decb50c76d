/*
 * End-to-end tests that run the tool as a separate process and check its exit codes, printed
 * output and stored properties file. One cloud server process from the stubs package starts once
 * for the whole class on a free port, with a data file. All tests share its users, projects and
 * devices, while each test gets its own home folder.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.Programs;
import support.Programs.Result;

/** The tool's local commands and projects, run from the jar against the cloud server stand-in. */
class CliTest {

    /**
     * Shared by every test: set once in startServer and destroyed in stopServer.
     */
    static Process server;
    static String port;

    /**
     * A new temporary folder for each test, used as the home of each run, so credentials and
     * stored defaults never carry over between tests.
     */
    @TempDir
    Path home;

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        port = String.valueOf(Programs.freePort());
        // A second free port goes into the data file built by Programs.data. The appended line
        // adds a fourth device, A4, which the last connect case uses.
        Path data = Programs.data(dir, Programs.freePort());
        // A4's internal agent port is none: connect falls back to its external host and port
        Files.write(data, "device A4 android online alice P1 127.0.0.1 1 127.0.0.1 -\n".getBytes(), StandardOpenOption.APPEND);
        server = Programs.start(dir, dir.resolve("server.out"), new ProcessBuilder(), "stubs.CloudServerStandIn", port,
                data.toString());
        // Blocks until the server accepts connections, so no test races its start-up.
        Programs.waitForPort(Integer.parseInt(port));
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    private Result cli(String input, String... args) throws Exception {
        return Programs.cli(home, input, args);
    }

    private String stored() throws Exception {
        // The settings file that the tool writes under the test's home; clean is checked against
        // its raw text.
        Path props = home.resolve(".seetest-remote-debugging-cli/seetest-remote-debugging-cli.properties");
        return new String(Files.readAllBytes(props));
    }

    @Test
    void versionPrintsTheJarsVersion() throws Exception {
        Result r = cli("", "version");
        assertEquals(0, r.code);
        // The trimmed output must be exactly three dot-separated numbers, such as 1.2.3.
        assertTrue(r.out.trim().matches("\\d+\\.\\d+\\.\\d+"), r.out);
    }

    @Test
    void helpListsEveryCommandAndAnUnknownCommandPrintsItWithExitMinus10() throws Exception {
        Result help = cli("", "help");
        for (Command.COMMANDS c : Command.COMMANDS.values()) {
            // NOT_SUPPORTED has no usage line, so it is the one command skipped.
            if (c != Command.COMMANDS.NOT_SUPPORTED) {
                assertTrue(help.out.contains("usage: " + c), c.toString());
            }
        }
        // Running with no arguments and running with an unknown word must both fail with
        // ERR_INVALID_COMMAND and print the usage.
        for (String[] args : new String[][] {{}, {"foo"}}) {
            Result r = cli("", args);
            assertEquals(Command.Status.ERR_INVALID_COMMAND.getCode(), r.code);
            assertTrue(r.out.contains("usage: connect"));
        }
    }

    @Test
    void credentialsAreStoredAndUsedByProjects() throws Exception {
        // The two input lines answer the user name and password prompts. projects then gets no
        // credentials on its command line, so it must use the stored ones.
        assertEquals(0, cli("alice\nsecret\n", "credentials").code);
        Result r = cli("", "projects", "-ip", "127.0.0.1", "-port", port);
        assertEquals(0, r.code, r.out);
        assertTrue(r.out.contains("P1"), r.out);

        // A blank first line gives an empty user name, which is rejected with
        // ERR_INVALID_PARAMETER.
        Result empty = cli("\n", "credentials");
        assertEquals(Command.Status.ERR_INVALID_PARAMETER.getCode(), empty.code);
        assertTrue(empty.out.contains("User name is empty"));
    }

    @Test
    void storedDefaultsAreUsedAndCleanRemovesEverything() throws Exception {
        assertEquals(0, cli("bob\nsecret2\n", "credentials").code);
        // Stores the address, port and project as defaults, so the next projects call needs no
        // options.
        assertEquals(0, cli("", "store", "-ip", "127.0.0.1", "-port", port, "-project", "P1").code);
        Result r = cli("", "projects");
        assertEquals(0, r.code, r.out);
        // Both project names must appear, which shows that the stored credentials of the second
        // user reached the server.
        assertTrue(r.out.contains("P1") && r.out.contains("P2"), r.out);

        // 70000 is above the highest TCP port, 65535, so store must fail and name the bad value.
        Result bad = cli("", "store", "-ip", "127.0.0.1", "-port", "70000");
        assertTrue(bad.code != 0 && bad.out.contains("70000"), bad.out);

        // After clean, no StoredData name may remain anywhere in the properties text.
        assertEquals(0, cli("", "clean").code);
        String left = stored();
        for (Command.StoredData d : Command.StoredData.values()) {
            assertFalse(left.contains(d.toString()), left);
        }
    }

    @Test
    void logPrintsTheLogFileAndVerboseLogsToTheConsole() throws Exception {
        Result r = cli("", "log");
        assertTrue(Files.exists(Paths.get(r.out.trim())), r.out);
        // Without -v, log lines go only to the file, so no INFO text shows in the output; with -v
        // they also reach the output.
        assertFalse(r.out.contains("INFO"));
        assertTrue(cli("", "log", "-v").out.contains("INFO"));
    }

    @Test
    void projectsReportsTheServersAnswers() throws Exception {
        // A user with no projects gets a message naming that user; only the text is checked here,
        // not the code.
        Result none = cli("", "projects", "-ip", "127.0.0.1", "-port", port, "-username", "carol", "-password", "secret3");
        assertTrue(none.out.contains("No available projects for user: carol"), none.out);

        // A wrong password must give ERR_OPERATION_FAILED and pass on the server's reason.
        Result wrong = cli("", "projects", "-ip", "127.0.0.1", "-port", port, "-username", "alice", "-password", "nope");
        assertEquals(Command.Status.ERR_OPERATION_FAILED.getCode(), wrong.code);
        assertTrue(wrong.out.contains("bad credentials"), wrong.out);

        // A fresh free port has no listener, so this call exercises the connection failure
        // message.
        Result down = cli("", "projects", "-ip", "127.0.0.1", "-port", String.valueOf(Programs.freePort()),
                "-username", "alice", "-password", "secret");
        assertTrue(down.out.contains("Failed to connect to cloud server"), down.out);
    }

    @Test
    void connectStopsAtTheServersChecksAndAnAgentThatIsDown() throws Exception {
        // Each row holds a user, a password, a project (empty for none), a device id, and text
        // that the output must contain.
        String[][] cases = {
                {"alice", "secret", "P1", "NOPE", "Failed to find device with udid"},
                {"alice", "secret", "P1", "A2", "is not reserve for the user"},
                {"alice", "secret", "P1", "A3", "is not online"},
                {"bob", "secret2", "", "A2", "The user must choose project, available projects are: P1, P2"},
                {"alice", "secret", "P2", "A1", "project doesn't exist"},
                {"alice", "secret", "P1", "A1", "Invalid IP and port"},
                {"alice", "secret", "P1", "A4", "Invalid IP and port"}};
        // Every case must end with ERR_OPERATION_FAILED, including the last two, which pass the
        // server's checks but reach no agent.
        for (String[] c : cases) {
            Result r = cli("", "connect", "-ip", "127.0.0.1", "-port", port, "-username", c[0], "-password", c[1],
                    "-project", c[2], "-udid", c[3]);
            assertEquals(Command.Status.ERR_OPERATION_FAILED.getCode(), r.code, r.out);
            assertTrue(r.out.contains(c[4]), r.out);
        }
    }
}
