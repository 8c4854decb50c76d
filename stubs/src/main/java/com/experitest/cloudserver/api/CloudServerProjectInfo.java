/*
 * Stand-in for the device cloud server's client package: a project of the current user.
 */
package com.experitest.cloudserver.api;

public class CloudServerProjectInfo {
    private final String id;
    private final String name;

    CloudServerProjectInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }
    public String getId() { return id; }
}
