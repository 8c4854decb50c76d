/*
 * Stand-in for the agent machine's client package: opens sockets to the agent (host and port given
 * to the constructor) that the agent relays to one of its inner ports, by writing the forwarder
 * trigger first.
 */
package com.experitest.cloudagent.api;

import java.io.IOException;
import java.net.Socket;

public class AgentTargetedSocketFactory {
    private final String agentHost;
    private final int agentPort;

    public AgentTargetedSocketFactory(String host, int port, boolean flag) {
        agentHost = host;
        agentPort = port;
    }

    /** host is the inner host as the agent sees it; the agent relays to its own loopback */
    public Socket createSocket(String host, int innerPort) throws IOException {
        Socket socket = new Socket(agentHost, agentPort);
        socket.getOutputStream().write(AgentManagementClientFactory.composeForwarderTrigger(innerPort));
        return socket;
    }
}
