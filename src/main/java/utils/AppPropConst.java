/*
 * Maps each application property to its key string, and toString returns that key for lookups in
 * the properties file.
 */
package utils;

public enum AppPropConst {
    USER_NAME("user.name"),
    USER_PASSWORD("user.password"),
    SERVER_IP("server.ip"),
    SEEVER_PORT("server.port"),
    PROJECT_NAME("project.name");

    private final String propName;

    AppPropConst(String name) {
        propName = name;
    }

    public String toString() {
        return propName;
    }
}
