/*
 * An immutable command that the tool serializes to the daemon. The constructor is private, so each
 * instance comes from one of four factories; each factory fixes the command and takes the agent's
 * address, port, device id and device type, which the getters read back.
 */
package daemon;

import java.io.Serializable;

/**
 * A command that the tool sends to the daemon over its local socket.
 * Its fields keep to java.lang types, the only ones the daemon's stream filter accepts besides daemon.*
 */
public class DaemonData implements Serializable {

	/**
	 * The writer and the reader must hold the same value. A peer whose class carries a different
	 * value fails readObject with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * HeartBeatMonitor keeps reading while it gets HEARTBEAT and ends the session on any other
	 * command.
	 */
	public enum DaemonCommand {
		START, STOP, HEARTBEAT, TEST
	}

	private final DaemonCommand command;
	private final String agentAddress;
	private final int port;
	private final String id;
	private final String deviceType;

	private DaemonData(DaemonCommand command, String agentAddress, int port, String id, String deviceType) {
		this.command = command;
		this.agentAddress = agentAddress;
		this.port = port;
		this.id = id;
		this.deviceType = deviceType;
	}

	public static DaemonData createStartCommand(String agentAddress, int port, String id, String deviceType) {
		return new DaemonData(DaemonCommand.START, agentAddress, port, id, deviceType);
	}

	public static DaemonData createStopCommand(String agentAddress, int port, String id, String deviceType) {
		return new DaemonData(DaemonCommand.STOP, agentAddress, port, id, deviceType);
	}

	public static DaemonData createHeartbeatCommand(String agentAddress, int port, String id, String deviceType) {
		return new DaemonData(DaemonCommand.HEARTBEAT, agentAddress, port, id, deviceType);
	}

	public static DaemonData createTestCommand(String agentAddress, int port, String id, String deviceType) {
		return new DaemonData(DaemonCommand.TEST, agentAddress, port, id, deviceType);
	}

	public DaemonCommand getCommand() {
		return command;
	}

	public String getAgentAddress() {
		return agentAddress;
	}

	public int getPort() {
		return port;
	}

	public String getId() {
		return id;
	}

	public String getDeviceType() {
		return deviceType;
	}
}
