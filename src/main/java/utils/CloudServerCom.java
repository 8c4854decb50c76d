/*
 * Wraps a connection to a cloud device server for one user and project. initConnectionToServer
 * must run first. It creates the client facade and lists the user's projects with the plain
 * credentials. It then resolves the project name to an id, sets the credentials again with that
 * id, and probes the server. The device checks then use the stored facade, user name and resolved
 * project name to tell whether a device is online and reserved by this user in this project.
 * getUserProjects repeats only the project listing as a standalone static call.
 */
package utils;

import com.experitest.cloudserver.api.CloudServerClientFactory;
import com.experitest.cloudserver.api.CloudServerDeviceInfo;
import com.experitest.cloudserver.api.CloudServerFacade;
import com.experitest.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;

public class CloudServerCom {
    private static Logger _log  = Logger.getLogger(CloudServerCom.class);

    private String ip;
    private int port;
    private String userName;
    private String password;
    private String projectName;
    /**
     * Stays null until initConnectionToServer finds a project whose name matches projectName.
     */
    private String projectId = null;

    /**
     * Null until initConnectionToServer runs, and getCloudServerDeviceInfo throws while it is
     * null.
     */
    private CloudServerFacade facade = null;

    public CloudServerCom(String ip, int port, String userName, String password,
                          String projectName) {
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.projectName = projectName;
    }

    public void initConnectionToServer() {
        try {
            facade = CloudServerClientFactory.create(ip, port);
        } catch (Exception e) {
            _log.error("Failed to connect to cloud server", e);
            throw new RuntimeException("Failed to connect to cloud server", e);
        }
        // The first credential set has no project, which is enough to list the user's projects.
        CloudServerClientFactory.setCredentials(userName, password);
        //get current user's project list
        Collection<CloudServerProjectInfo> cloudServerProjectInfo = null;
        try {
            cloudServerProjectInfo = facade.getCurrentUserProjects();
        } catch (BadCredentialsException e) {
            _log.error("Failed to connect to cloud server - bad credentials", e);
            throw new RuntimeException("Failed to connect to cloud server - bad credentials", e);
        }catch (Exception e) {
            _log.error("Failed to connect to cloud server", e);
            throw new RuntimeException("Failed to connect to cloud server", e);
        }

        // With several projects and none configured, this fails and lists the names. For example,
        // projects A and B give "available projects are: A, B".
        if(cloudServerProjectInfo.size() > 1 && projectName == null) {
            /* the user must select a project */
            String str = "";
            for(CloudServerProjectInfo info : cloudServerProjectInfo) {
                str += info.getName() + ", ";
            }
            // Trims the trailing separator left by the loop.
            if(str.endsWith(", ")) {
                str = str.substring(0, str.length() - 2);
            }
            _log.error("Failed to connect to cloud server - The user must choose project, " +
                    "available projects are: " + str);
            throw new RuntimeException("Failed to connect to cloud server - The user must choose project, " +
                    "available projects are: " + str);
        }

        // A single project is adopted automatically when none was configured.
        if(projectName == null) {
            //get the only project
            if(cloudServerProjectInfo.size() == 1) {
                projectName = cloudServerProjectInfo.iterator().next().getName();
            }
        }
        // An empty list fails here whether or not a project name was configured, because neither
        // earlier branch throws for it.
        if(cloudServerProjectInfo.size() == 0) {
            _log.error("Failed to connect to cloud server - The user is not assigned to any project, please contact your cloud administrator.");
            throw new RuntimeException("Failed to connect to cloud server - The user is not assigned to any project, please contact your cloud administrator.");
        }

        // The loop has no break, so if several projects share the name, the last match supplies
        // the id.
        for(CloudServerProjectInfo info : cloudServerProjectInfo) {
            if (info.getName().equals(projectName)) {
                projectId = info.getId();
            }
        }
        if (projectId == null) {
            _log.error("Failed to connect to cloud server - project doesn't exist");
            throw new RuntimeException("Failed to connect to cloud server - project doesn't exist");
        }

        //init connection to cloud server using user and password and projectId
        CloudServerClientFactory.setCredentials(userName, password, projectId, true);
        //verify connection to cloud server ok
        try {
            // getVersion is called only to confirm that the project-bound login works, and its
            // result is discarded.
            facade.getVersion(); // if connect failed an exception will throw
        } catch(Exception e) {
            _log.error("Failed to connect to cloud server with project name:" + projectName);
            throw new RuntimeException("Failed to connect to cloud server with project name:" + projectName);
        }

    }

    /**
     * Returns true only when the device is listed, its status is "online", and it is owned by this
     * user within the current project. An unknown id gives false.
     */
    public boolean isReservedForUserFromCloudAndStatusIsOnLine(String deviceId) {
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = getCloudServerDeviceInfo(deviceId);

        if(cloudServerDeviceInfo.isPresent()) {
            return isStatusOnLine(cloudServerDeviceInfo.get()) && isReservedForMe(cloudServerDeviceInfo.get());
        }
        return false;

    }

    /**
     * Fetches the whole device list on every call and picks the first entry whose id equals
     * deviceId, so deviceId must not be null.
     */
    public Optional<CloudServerDeviceInfo> getCloudServerDeviceInfo(String deviceId) {
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = Optional.empty();
        if (facade != null) {
            Collection<CloudServerDeviceInfo> devicesInfo = facade.getDevices(System.currentTimeMillis());
            cloudServerDeviceInfo = devicesInfo.stream().filter(deviceInfo -> deviceId.equals(deviceInfo.getDeviceId())).findFirst();
        } else {
            _log.warn("facade in not initialized");
            throw new RuntimeException("Cannot connect to cloud server");
        }

        return cloudServerDeviceInfo;
    }

    /**
     * Both the owner name and the reservation project must match. This relies on projectName being
     * set, which initConnectionToServer ensures when it succeeds.
     */
    public boolean isReservedForMe(CloudServerDeviceInfo cloudServerDeviceInfo) {
        //check the device is reserved for current user

        if(userName.equals(cloudServerDeviceInfo.getOwnerUsername()) &&
                isReservationForCurrentLoginProject(cloudServerDeviceInfo)) {
            return true;
        }
        return false;
    }

    public static boolean isStatusOnLine(CloudServerDeviceInfo cloudServerDeviceInfo) {
        // Makes an exact, case-sensitive comparison with "online".
        return cloudServerDeviceInfo.getDeviceStatus().equals("online");
    }

    private boolean isReservationForCurrentLoginProject(CloudServerDeviceInfo cloudServerDeviceInfo) {
        String reservationProjectName = getReservationProjectName(cloudServerDeviceInfo);
        return projectName.equals(reservationProjectName);

    }

    /**
     * Any exception from getOwnerProjectName yields null. Null never equals projectName, so such
     * devices count as not reserved for the current project.
     */
    private String getReservationProjectName(CloudServerDeviceInfo cloudServerDeviceInfo) {
        String reservationProjectName = null;
        try {
            reservationProjectName = cloudServerDeviceInfo.getOwnerProjectName();
        } catch (Exception e) {;} //ignored, treated as no project
        return reservationProjectName;
    }

    /**
     * Creates its own facade and lists the projects for the given credentials without touching any
     * instance's state.
     */
    public static Collection<CloudServerProjectInfo> getUserProjects(String ip, int port,
                                                                     String userName, String password) {
        CloudServerFacade facade = null;
        try {
            facade = CloudServerClientFactory.create(ip, port);
        } catch (Exception e) {
            _log.error("Failed to connect to cloud server", e);
            throw new RuntimeException("Failed to connect to cloud server", e);
        }
        CloudServerClientFactory.setCredentials(userName, password);
        //get current user's project list
        Collection<CloudServerProjectInfo> cloudServerProjectInfo = null;
        try {
            cloudServerProjectInfo = facade.getCurrentUserProjects();
        } catch (BadCredentialsException e) {
            _log.error("Failed to connect to cloud server - bad credentials", e);
            throw new RuntimeException("Failed to connect to cloud server - bad credentials", e);
        }catch (Exception e) {
            _log.error("Failed to connect to cloud server", e);
            throw new RuntimeException("Failed to connect to cloud server", e);
        }

        return cloudServerProjectInfo;
    }

}
