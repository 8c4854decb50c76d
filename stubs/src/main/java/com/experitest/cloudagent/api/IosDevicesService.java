/*
 * Stand-in for the agent machine's client package: the agent's iOS debug service.
 */
package com.experitest.cloudagent.api;

public interface IosDevicesService {
    boolean startIosDebugServer();

    boolean stopIosDebugService();

    byte[] getPlistFileById(String udid);
}
