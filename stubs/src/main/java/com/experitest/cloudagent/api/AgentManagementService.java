/*
 * Stand-in for the agent machine's client package (no registry serves it): only the members that
 * the tool and the daemon call.
 */
package com.experitest.cloudagent.api;

public interface AgentManagementService {
    String getVersion();

    String runAdbShell(long timeout, String[] args);

    int getFreePort();
}
