/*
 * Stand-in for the agent machine's client package (no registry serves it): creates the services
 * that talk to the agent stand-in (stubs.AgentStandIn) over TCP, and composes the forwarder trigger.
 * Each call is one connection: a request line of tab-separated fields ("<method>\t<arg>...\n"),
 * answered by "OK\n" + result or "ERROR\n" + message, then the agent closes. A failed call (agent
 * down, error answer) throws a RuntimeException with the agent's message.
 * The trigger "relay\t<inner port>\n", written first on a connection to the agent's port, makes
 * the agent relay the rest of that connection to its inner port.
 */
package com.experitest.cloudagent.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AgentManagementClientFactory {
    public static AgentManagementService create(String host, int port, int timeout, boolean flag) {
        return new AgentManagementService() {
            public String getVersion() {
                return text(call(host, port, timeout, "getVersion"));
            }

            public String runAdbShell(long adbTimeout, String[] args) {
                String[] request = new String[args.length + 2];
                request[0] = "runAdbShell";
                request[1] = String.valueOf(adbTimeout);
                System.arraycopy(args, 0, request, 2, args.length);
                return text(call(host, port, (int) adbTimeout, request));
            }

            public int getFreePort() {
                return Integer.parseInt(text(call(host, port, timeout, "getFreePort")));
            }
        };
    }

    public static IosDevicesService createIosService(String host, int port, int timeout, boolean flag) {
        return new IosDevicesService() {
            public boolean startIosDebugServer() {
                return Boolean.parseBoolean(text(call(host, port, timeout, "startIosDebugServer")));
            }

            public boolean stopIosDebugService() {
                return Boolean.parseBoolean(text(call(host, port, timeout, "stopIosDebugService")));
            }

            public byte[] getPlistFileById(String udid) {
                return call(host, port, timeout, "getPlistFileById", udid);
            }
        };
    }

    public static byte[] composeForwarderTrigger(int innerPort) {
        return ("relay\t" + innerPort + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static String text(byte[] answer) {
        return new String(answer, StandardCharsets.UTF_8);
    }

    /** sends one request and returns the result bytes of an "OK" answer */
    private static byte[] call(String host, int port, int timeout, String... request) {
        byte[] answer;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            socket.getOutputStream().write((String.join("\t", request) + "\n").getBytes(StandardCharsets.UTF_8));
            answer = socket.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException("Failed to reach the agent at " + host + ":" + port + ": " + e, e);
        }
        int newLine = 0;
        while (newLine < answer.length && answer[newLine] != '\n') {
            newLine++;
        }
        if (newLine == answer.length) {
            throw new RuntimeException("No answer from the agent at " + host + ":" + port + " to " + request[0]);
        }
        byte[] body = Arrays.copyOfRange(answer, newLine + 1, answer.length);
        if (!"OK".equals(new String(answer, 0, newLine, StandardCharsets.UTF_8))) {
            throw new RuntimeException(text(body));
        }
        return body;
    }
}
