/*
 * Stand-in for the device cloud server's client package (no registry serves it): only the members
 * that the tool calls.
 */
package com.experitest.cloudserver.api;

import java.util.Collection;

public interface CloudServerFacade {
    Collection<CloudServerProjectInfo> getCurrentUserProjects();

    String getVersion();

    Collection<CloudServerDeviceInfo> getDevices(long time);
}
