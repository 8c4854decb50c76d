/*
 * Connects to a cloud server, checks that the requested device is reserved for the user and
 * online, finds the agent hosting it, and runs a debugging session through DebugOnAgent. The
 * session lasts until it stops or the reservation is lost. Options come first from the command
 * line, then from stored configuration, then, for user name and password only, from console
 * prompts. act tries the agent's internal address before its external one. The agent client
 * created during that probe stays in a field and is reused for the ADB version check. Cleanup goes
 * through onFinish, which is reached from performCommand and from a JVM shutdown hook.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.cloudserver.api.CloudServerDeviceInfo;

import daemon.android.ADB32ProtocolParser;
import daemon.android.ARDevice;

import java.util.Optional;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.CloudServerCom;
import utils.Configuration;
import utils.OSDetector;
import utils.SleepingBeauty;
import utils.Utils;

public class ConnectToServerCommand extends Command {

    private static Logger _log = Logger.getLogger(ConnectToServerCommand.class);

    /**
     * Replaced on each isValidIPAndPort call, so it always refers to the last agent address
     * probed. validateAdbVersion depends on this.
     */
    private AgentManagementService service = null;

    @Parameter(names = "-udid", description = "The UDID of the device", required = true)
    public String udid = null;

    @Parameter(names = "-ip", description = "IP of server machine", required = false)
    public String ip = null;

    /**
     * -1 means "not given". parseParams may replace it from stored configuration, and checkPort
     * rejects it if it is still -1.
     */
    @Parameter(names = "-port", description = "Port", required = false)
    public int port = -1;

    @Parameter(names = "-username", description = "User name", required = false)
    public String userName = null;

    @Parameter(names = "-password", description = "Password", required = false)
    public String password = null;

    @Parameter(names = "-project", description = "Project Name", required = false)
    public String projectname = null;

    private DebugOnAgent debugOnAgent = null;

    public ConnectToServerCommand() {}

    @Override
    public void act() throws Exception {
        // A fresh server connection is opened on every run, and the device is then looked up by
        // the -udid value.
        CloudServerCom cloudServerCom= new CloudServerCom(ip, port, userName, password, projectname);
        cloudServerCom.initConnectionToServer();
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = cloudServerCom.getCloudServerDeviceInfo(udid);
        // Throws unless the device was found, is reserved for this user and is online, so the
        // get() calls below always have a value.
        validation(cloudServerCom, cloudServerDeviceInfo);
        String agentIP = cloudServerDeviceInfo.get().getAgentInternalHost();
        int agentPort = getAgentPort(cloudServerDeviceInfo, true);

        // Example: if the internal port text does not parse, getAgentPort returns 0 and the probe
        // runs with port 0. If that probe fails, the external host and port are tried, and a
        // second failure aborts.
        if (!isValidIPAndPort(agentIP, agentPort)) {
            // use the external config instead of internal
            agentIP = cloudServerDeviceInfo.get().getAgentHost();
            agentPort = getAgentPort(cloudServerDeviceInfo, false);
            if (!isValidIPAndPort(agentIP, agentPort)) {
                throw new RuntimeException("Invalid IP and port");
            }
        }

        String deviceType = cloudServerDeviceInfo.get().getDeviceType();
        // The type comparison ignores case. A type other than android or ios skips both checks and
        // goes straight to debugging.
        if ("android".equalsIgnoreCase(deviceType)) {
            // local and remote ADB versions must match
            validateAdbVersion();
        } else if ("ios".equalsIgnoreCase(deviceType)) {
            if (!OSDetector.isOsx()) {
                _log.error("(iOS remote debugging is only supported on Mac machine");
                throw new RuntimeException("iOS remote debugging is only supported on Mac machine");
            }
        }

        debugOnAgent = new DebugOnAgent(agentIP, agentPort, udid, deviceType);

        // Returns once the forwarder is running; the session itself is watched by DebugOnAgent's
        // monitor thread.
        debugOnAgent.startDebug();

        addShutDownHook();

        // monitoring the *reservation* status and the debugging thread status
        monitorStatusReservationAndDebugging(cloudServerCom);
    }

    /**
     * Creates the agent client and calls getVersion as a reachability probe; any exception counts
     * as unreachable. The service field is overwritten even when the probe fails.
     */
    private boolean isValidIPAndPort(String agentIP, int agentPort) {
        // quick test: try to reach the agent
        service = AgentManagementClientFactory.create(agentIP, agentPort, 30000, false);
        try {
            service.getVersion();
            return true;
        } catch (Exception e) {
            _log.warn("Invalid ip and port");
            return false;
        }

    }

    /**
     * Compares the local and remote ADB version text exactly. Any difference aborts before
     * debugging starts.
     */
    private void validateAdbVersion() {
        String localVersion = new ADB32ProtocolParser(Utils.getAdbPath()).getOfficialFullVersion();
        String remoteVersion = ARDevice.getRemoteAdbVersion(service);
        if (!remoteVersion.equals(localVersion)) {
            String msg = "Mismatch ADB versions. Local machine ADB [%s], remote machine ADB [%s]";
            msg = String.format(msg, localVersion, remoteVersion);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Cli.main ends in System.exit, which runs shutdown hooks, so onFinish can run both from
     * performCommand's finally block and from this hook and must tolerate a repeat call. A failure
     * inside the hook is only logged.
     */
    private void addShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread("seetest-remote-debugging-cli app-shutdown-hook") {
            public void run() {
                try {
                    onFinish();
                }
                catch (Exception ex) {
                    _log.error(ex);
                }
            }
        });
    }

    /**
     * Keeps act blocked while the session lasts. It checks the local debugging flag once a second
     * for up to 15 seconds, then asks the server whether the device is still reserved and online.
     * A stopped forwarder is noticed within about a second, while the server is polled roughly
     * every 15 seconds.
     */
    private void monitorStatusReservationAndDebugging(CloudServerCom cloudServerCom) {
        do {
            // check the local debugging state once a second, for up to 15 seconds,
            // before polling the server for the reservation status
            for (int i = 0; i < 15 ; i++) {
                SleepingBeauty.sleep(1000);
                if(!debugOnAgent.isDebugging())
                {
                    break;
                }
            }
        }
        while (debugOnAgent.isDebugging() && cloudServerCom.isReservedForUserFromCloudAndStatusIsOnLine(udid) );
    }

    /**
     * Reads the internal or external port text and parses it; null text also fails to parse. On
     * failure it returns 0 for the internal port, so act can fall back to the external address.
     * For the external port it throws, since no address is left to try.
     */
    private int getAgentPort(Optional<CloudServerDeviceInfo> cloudServerDeviceInfo, boolean internal) {
        int agentPort = 0;
        String port = null;
        try {
            if (internal) {
                port = cloudServerDeviceInfo.get().getAgentInternalPort();
            }
            else {
                port = cloudServerDeviceInfo.get().getAgentPort();
            }

            agentPort = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            _log.warn("Failed to parse agent port: " + port, nfe);
            if (internal) {
                // the caller falls back to the external host and port
                return agentPort;
            }
            throw new RuntimeException("Failed to parse agent port: " + port, nfe);
        }
        return agentPort;
    }

    /**
     * Checks run in a fixed order: found, reserved for this user, then online. The first one that
     * fails throws, and its message names the device.
     */
    private void validation(CloudServerCom cloudServerCom, Optional<CloudServerDeviceInfo> cloudServerDeviceInfo) {

        if(!cloudServerDeviceInfo.isPresent()) {
            _log.warn("Failed to find device with udid: " + udid);
            throw new RuntimeException("Failed to find device with udid: "  + udid);
        }
        if( !cloudServerCom.isReservedForMe(cloudServerDeviceInfo.get())) {
            _log.warn("The device: " + udid + " is not reserve for the user: " + userName);
            throw new RuntimeException("Device " + udid + " is not reserve for the user: " + userName);
        }
        if( !CloudServerCom.isStatusOnLine(cloudServerDeviceInfo.get())) {
            _log.warn("The device: " + udid + " is not online");
            throw new RuntimeException("Device " + udid + " is not online");
        }
    }

    /**
     * Does nothing when act never created a DebugOnAgent, for example when device validation
     * failed.
     */
    @Override
    public void onFinish() throws Exception{
        if (debugOnAgent != null)
        {
            debugOnAgent.stopDebug();
        }
    }

    @Override
    public String getFailureString() {
        // Uses ip and port after parseParams has filled them, so it can show stored values as well
        // as ones given on the command line.
        return "Failed to connect to server with IP: " + ip + " and port: " + port;
    }

    @Override
    public String getOperationString() {
        return "connecting to server and remote debugging";
    }

    /**
     * Fills options in priority order: command line, stored configuration, then a prompt. Empty
     * text counts as missing. Only user name and password are prompted for, so ip, port and
     * project can still be missing when this returns.
     */
    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.CONNECT_TO_SERVER.toString(), this);
        commander.parse(getArgs());
        if(userName == null || userName.isEmpty()) {
            userName =  Configuration.getInstance().getUserName();
        }
        if(userName == null || userName.isEmpty()) {
            System.out.println("UserName:");
            userName = Utils.readUserNameFromConsole();
            validateNullOrEmpty(userName, "User name is empty");
        }

        if (password == null || password.isEmpty()) {
            password = Configuration.getInstance().getPassword();
        }
        // The password is read as characters from the console and converted to a String; an empty
        // entry is rejected at once.
        if(password == null || password.isEmpty()) {
            System.out.println("Password:");
            password = String.valueOf(Utils.readPasswordFromConsole());
            validateNullOrEmpty(password, "Password is empty");
        }

        if(ip == null || ip.isEmpty()) {
            ip = Configuration.getInstance().getServerIp();
        }
        // The stored port is used only when -port was not given. Stored text that does not parse
        // aborts rather than leaving -1 in place.
        if(port == -1) {
            String portAsString = Configuration.getInstance().getServerPort();
            if(portAsString != null && !portAsString.isEmpty()) {
                try {
                    port = Integer.parseInt(portAsString);
                } catch (NumberFormatException nfe) {
                    throw new RuntimeException("Failed to parse stored port", nfe);
                }
            }
        }
        // Never prompted, so the project name can remain null and is passed on as is.
        if(projectname == null || projectname.isEmpty()) {
            // if empty we'll use the stored project name
            projectname = Configuration.getInstance().getProjectName();
        }
    }

    /**
     * A port still at -1 fails here as an invalid parameter. A null ip fails in the
     * InetSocketAddress constructor with IllegalArgumentException, which Cli reports as operation
     * failed.
     */
    @Override
    public void validateParams() {

        Command.checkPort(port);
        Command.validateIpAndPort(ip, port);

        Command.validateUdid(udid);

        Command.validateNullOrEmpty(userName, "User Name is empty");
        Command.validateNullOrEmpty(password, "Password is empty");
    }

    /**
     * OptionBuilder keeps its settings in static state. Each group of with and has calls
     * configures the next create call, which consumes them and resets the state, so each group
     * must stay directly before its create.
     */
    public static void printHelp() {

        System.out.println();

        Options options =  new Options();
        OptionBuilder.withDescription( "Cloud server IP" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName( "cloud server ip" );
        options.addOption( OptionBuilder.create( "ip"));

        OptionBuilder.withDescription( "Port" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName( "port" );
        options.addOption( OptionBuilder.create( "port"));

        OptionBuilder.withDescription( "Device UDID" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName( "device udid " );
        options.addOption( OptionBuilder.create( "udid"));

        OptionBuilder.withDescription( "Project Name" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName( "project name" );
        options.addOption( OptionBuilder.create( "project"));

        OptionBuilder.withDescription( "Timeout in sec" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName( "timeout in sec" );
        options.addOption( OptionBuilder.create( "timeout"));

        OptionBuilder.withDescription( "Verbose" );
        options.addOption( OptionBuilder.create( "v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(170);
        formatter.printHelp(COMMANDS.CONNECT_TO_SERVER + " " + "-udid <device udid> " +
                "[-ip <ip>] " +
                "[-port <port>] " +
                "[-project <project name>] " +
                "[-verbose] "  +
                "[-timeout <timeout in sec>]"
                , "Connecting to cloud server and Starting remote debugging", options, "");
    }
}
