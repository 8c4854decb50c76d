/*
 * Stand-in for the device cloud server: a small HTTP server on 127.0.0.1 that answers the stand-in
 * client package com.experitest.cloudserver.api from a plain data file (format: see stubs/data.txt),
 * read again on every request so that editing the file changes the answers (e.g. ends a reservation).
 *
 *   java -cp <jar> stubs.CloudServerStandIn <port> <data file>
 *
 * Every request carries Basic auth (user and password from the 'user' lines; else 401).
 *   GET /projects              lines "<id>\t<name>" of the projects that list the user as a member
 *   GET /version?project=<id>  "<version>" if the user is a member of project <id>; else 403
 *   GET /devices               lines of the 9 fields of every 'device' line, tab-separated ('-' = none)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class CloudServerStandIn {
    static final String VERSION = "1.0-stand-in";

    private final Path dataFile;

    CloudServerStandIn(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: CloudServerStandIn <port> <data file>");
            System.exit(2);
        }
        CloudServerStandIn standIn = new CloudServerStandIn(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Cloud server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String[]> data = new ArrayList<>();
            for (String line : Files.readAllLines(dataFile)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    data.add(line.split("\\s+"));
                }
            }
            String user = authenticatedUser(ex, data);
            if (user == null) {
                reply(ex, 401, "Bad credentials\n");
                return;
            }
            String path = ex.getRequestURI().getPath();
            StringBuilder body = new StringBuilder();
            if (path.equals("/projects")) {
                for (String[] f : data) {
                    if (f[0].equals("project") && isMember(f, user)) {
                        body.append(f[1]).append('\t').append(f[2]).append('\n');
                    }
                }
            } else if (path.equals("/version")) {
                String query = ex.getRequestURI().getQuery();
                String project = query != null && query.startsWith("project=") ? query.substring(8) : "";
                boolean member = data.stream().anyMatch(f -> f[0].equals("project") && f[1].equals(project) && isMember(f, user));
                if (!member) {
                    reply(ex, 403, "User " + user + " is not a member of project '" + project + "'\n");
                    return;
                }
                body.append(VERSION).append('\n');
            } else if (path.equals("/devices")) {
                for (String[] f : data) {
                    if (f[0].equals("device")) {
                        body.append(String.join("\t", Arrays.copyOfRange(f, 1, 10))).append('\n');
                    }
                }
            } else {
                reply(ex, 404, "Unknown path " + path + "\n");
                return;
            }
            reply(ex, 200, body.toString());
        } catch (Exception e) {
            reply(ex, 500, e + "\n");
        }
    }

    private static String authenticatedUser(HttpExchange ex, List<String[]> data) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] userPass = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (String[] f : data) {
            if (f[0].equals("user") && userPass.length == 2 && f[1].equals(userPass[0]) && f[2].equals(userPass[1])) {
                return f[1];
            }
        }
        return null;
    }

    private static boolean isMember(String[] project, String user) {
        return Arrays.asList(project).subList(3, project.length).contains(user);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
