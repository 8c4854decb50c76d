/*
 * Stand-in for the device cloud server's client package: creates the facade and holds the
 * credentials that every call sends. It talks to the cloud server stand-in (stubs.CloudServerStandIn)
 * over HTTP: GET /projects, /version?project=<id>, /devices with Basic auth; the bodies are lines of
 * tab-separated fields; 401 -> BadCredentialsException, any other failure -> RuntimeException.
 */
package com.experitest.cloudserver.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.BadCredentialsException;

public class CloudServerClientFactory {
    private static String userName;
    private static String password;
    private static String projectId;

    public static CloudServerFacade create(String ip, int port) {
        String base = "http://" + ip + ":" + port;
        return new CloudServerFacade() {
            public Collection<CloudServerProjectInfo> getCurrentUserProjects() {
                List<CloudServerProjectInfo> projects = new ArrayList<>();
                for (String[] f : get(base + "/projects")) {
                    projects.add(new CloudServerProjectInfo(f[0], f[1]));
                }
                return projects;
            }

            public String getVersion() {
                String project = projectId == null ? "" : URLEncoder.encode(projectId, StandardCharsets.UTF_8);
                return get(base + "/version?project=" + project).get(0)[0];
            }

            public Collection<CloudServerDeviceInfo> getDevices(long time) {
                List<CloudServerDeviceInfo> devices = new ArrayList<>();
                for (String[] f : get(base + "/devices")) {
                    devices.add(new CloudServerDeviceInfo(f));
                }
                return devices;
            }
        };
    }

    public static void setCredentials(String userName, String password) {
        setCredentials(userName, password, null, false);
    }

    public static void setCredentials(String userName, String password, String projectId, boolean flag) {
        CloudServerClientFactory.userName = userName;
        CloudServerClientFactory.password = password;
        CloudServerClientFactory.projectId = projectId;
    }

    private static List<String[]> get(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            String auth = userName + ":" + password;
            con.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            int code = con.getResponseCode();
            if (code == 401) {
                throw new BadCredentialsException("Bad credentials for user " + userName);
            }
            InputStream in = code == 200 ? con.getInputStream() : con.getErrorStream();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            if (code != 200) {
                throw new RuntimeException("Cloud server answered " + code + ": " + body.trim());
            }
            List<String[]> lines = new ArrayList<>();
            for (String line : body.split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line.split("\t", -1));
                }
            }
            return lines;
        } catch (IOException e) {
            throw new RuntimeException("Failed to reach cloud server at " + url, e);
        }
    }
}
