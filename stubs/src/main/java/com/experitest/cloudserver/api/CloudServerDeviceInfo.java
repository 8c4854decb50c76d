/*
 * Stand-in for the device cloud server's client package: a device as the server lists it.
 * Fields in the order of the server's line: udid, type, status, owner user, owner project,
 * agent host, agent port, agent internal host, agent internal port; '-' is none (null).
 */
package com.experitest.cloudserver.api;

public class CloudServerDeviceInfo {
    private final String[] f;

    CloudServerDeviceInfo(String[] fields) {
        f = fields;
    }

    private String field(int i) { return "-".equals(f[i]) ? null : f[i]; }

    public String getDeviceId() { return field(0); }
    public String getDeviceType() { return field(1); }
    public String getDeviceStatus() { return field(2); }
    public String getOwnerUsername() { return field(3); }
    public String getOwnerProjectName() { return field(4); }
    public String getAgentHost() { return field(5); }
    public String getAgentPort() { return field(6); }
    public String getAgentInternalHost() { return field(7); }
    public String getAgentInternalPort() { return field(8); }
}
