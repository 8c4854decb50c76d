package support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/** Runs the packaged jar's programs as a user does: the tool, the daemon and the stand-ins. */
public final class Programs {

    /** the built jar and its dependencies, as surefire runs the tests on them */
    private static final String CLASS_PATH = System.getProperty("surefire.test.class.path");

    public static final class Result {
        public final int code;
        public final String out;

        Result(int code, String out) {
            this.code = code;
            this.out = out;
        }
    }

    private Programs() {
    }

    private static String[] java(Path home, String... args) {
        String[] cmd = new String[args.length + 4];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        cmd[1] = "-Duser.home=" + home;
        cmd[2] = "-cp";
        cmd[3] = CLASS_PATH;
        System.arraycopy(args, 0, cmd, 4, args.length);
        return cmd;
    }

    /** starts java with the jar on its class path and user.home at home; its output goes to out */
    public static Process start(Path home, Path out, ProcessBuilder pb, String... args) throws IOException {
        return pb.command(java(home, args)).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    /** waits up to the given seconds until the file holds text */
    public static void waitForText(Path file, String text, int seconds) throws Exception {
        for (int i = 0; i < seconds * 5; i++) {
            if (Files.exists(file) && new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("no '" + text + "' in " + file + ": " + new String(Files.readAllBytes(file)));
    }

    /**
     * args behind the settings that take the code's macOS path on this Linux machine: os.name, no
     * jdk.net module (its socket options fail for a macOS name on Linux) and junixsocket's Linux library
     */
    public static String[] macOs(String... args) throws IOException {
        String name = "libjunixsocket-native-2.11.1.so";
        Path lib = Paths.get(System.getProperty("java.io.tmpdir"), name);
        try (InputStream in = Programs.class.getResourceAsStream("/lib/" + System.getProperty("os.arch") + "-Linux-clang/jni/" + name)) {
            Files.copy(in, lib, StandardCopyOption.REPLACE_EXISTING);
        }
        String[] all = new String[args.length + 4];
        all[0] = "--limit-modules";
        all[1] = "java.se,jdk.unsupported";
        all[2] = "-Dos.name=Mac OS X";
        all[3] = "-Dorg.newsclub.net.unix.library.override=" + lib;
        System.arraycopy(args, 0, all, 4, args.length);
        return all;
    }

    /** runs the tool (cli.Cli) with the given input and waits for it */
    public static Result cli(Path home, String input, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "cli.Cli";
        System.arraycopy(args, 0, all, 1, args.length);
        return run(home, new ProcessBuilder(), input, all);
    }

    public static Result run(Path home, ProcessBuilder pb, String input, String... args) throws Exception {
        return exec(pb.command(java(home, args)), input);
    }

    /** runs the command of pb with the given input, waits for it up to two minutes */
    public static Result exec(ProcessBuilder pb, String input) throws Exception {
        File out = File.createTempFile("out", ".txt");
        out.deleteOnExit();
        Process p = pb.redirectErrorStream(true).redirectOutput(out).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("timed out: " + pb.command());
        }
        return new Result((byte) p.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    /** the sample data of stubs/, copied to dir, with its agent at agentPort */
    public static Path data(Path dir, int agentPort) throws IOException {
        for (String f : new String[] {"I1.plist", "I2.plist"}) {
            Files.copy(Paths.get("stubs", f), dir.resolve(f));
        }
        String data = new String(Files.readAllBytes(Paths.get("stubs", "data.txt")), StandardCharsets.UTF_8);
        return Files.write(dir.resolve("data.txt"), data.replace(" 8091", " " + agentPort).getBytes(StandardCharsets.UTF_8));
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }
}
