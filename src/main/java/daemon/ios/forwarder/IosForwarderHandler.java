/*
 * Sets up and tears down forwarding of the local usbmuxd socket to a remote agent for one device.
 * start asks the agent to start its iOS debug server and makes sure a lockdown plist for the udid
 * exists locally. It then unloads the system usbmuxd so the socket path is free and binds a
 * RIDLocalThreadForwarder there toward the agent. stop reverses this: it stops the agent service,
 * closes the forwarder and loads usbmuxd again.
 */
package daemon.ios.forwarder;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.IosDevicesService;

import daemon.ForwarderHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class IosForwarderHandler implements ForwarderHandler {
  private static Logger _log = Logger.getLogger(IosForwarderHandler.class);
  protected static IosForwarderHandler mInstance;
  private RIDLocalThreadForwarder forwarder;
  IosDevicesService iosDevicesService = null;

  /**
   * Lazily creates the single instance; the second null test inside the lock keeps two racing
   * callers from each creating one.
   */
  public static IosForwarderHandler getInstance() {
    if (mInstance == null) {
      synchronized (IosForwarderHandler.class) {
        if (mInstance == null) {
          mInstance = new IosForwarderHandler();
        }
      }
    }
    return mInstance;
  }

  @Override
  public void start(String udid, String remoteAddress, int remotePort) {
    try {
      iosDevicesService = AgentManagementClientFactory.createIosService(remoteAddress, remotePort, 30 * 1000, false);

      boolean started = iosDevicesService.startIosDebugServer();

      if (!started) {
        String msg = "Could not start iOS debug server on agent";
        _log.error(msg);
        throw new RuntimeException(msg);
      }

      // The record is fetched from the agent only when the file is missing, so an existing local
      // file is never overwritten.
      File plistFile = new File("//private//var//db/lockdown/" + udid + ".plist");

      if (!plistFile.exists()) {

        byte[] file = iosDevicesService.getPlistFileById(udid);
        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(file), plistFile);
      }

      unloadUsbmuxd();

      forwarder = new RIDLocalThreadForwarder(udid);
      // Local clients of usbmuxd now reach the forwarder, which pairs each of their connections
      // with a new socket to the agent.
      forwarder.bind(new AFUNIXSocketAddress(new File("/var/run/usbmuxd")),
              new InetSocketAddress(InetAddress.getByName(remoteAddress), remotePort)
      );
    } catch (Exception e) {
      // Any failure, including the debug-server check above, is logged with its cause and rethrown
      // as a RuntimeException naming the udid.
      String msg = String.format("Failed to add device=%s to remote debug", udid);
      _log.error(msg, e);
      throw new RuntimeException(msg);
    }

    _log.info("iOS forwarding started for udid " + udid + " on agent " + remoteAddress + ":" + remotePort);
  }

  @Override
  public void stop() {
    _log.info("iOS forwarding stopped");

    // Each teardown step is guarded on its own, so a failure in one still lets the later steps
    // run.
    if (iosDevicesService != null) {
      try {
        iosDevicesService.stopIosDebugService();
      } catch (Exception e) {
        _log.warn("Failed to stop stopIosDebugService", e);
      }
    }
    if (forwarder != null) {
      forwarder.close();
    }

    try {
      if (!loadUsbmuxd()) {
        _log.error("could not start usbmuxd");
      }
    } catch (Exception e) {
      _log.error("Got exception on iOS debug service", e);
    }
  }

  /**
   * Runs launchctl unload on the system usbmuxd job and waits for it; returns true only if it
   * exited with 0 and the socket file was then deleted.
   */
  public static boolean unloadUsbmuxd() {
    final ProcessBuilder pb = new ProcessBuilder(
            "launchctl", "unload", "-w", "/System/Library/LaunchDaemons/com.apple.usbmuxd.plist");
    try {
      final Process process = pb.start();
      final int exitStatus = process.waitFor();
      if (exitStatus != 0) {
        return false;
      }
      return new File("/var/run/usbmuxd").delete();
    } catch (IOException | InterruptedException e) {
      _log.error("Failed to un load usbmuxd", e);
      return false;
    }
  }

  /**
   * Runs launchctl load for the same job and waits; returns true only on exit status 0, and false
   * on any error.
   */
  public static boolean loadUsbmuxd() {
    final ProcessBuilder pb = new ProcessBuilder(
            "launchctl", "load", "-w", "/System/Library/LaunchDaemons/com.apple.usbmuxd.plist");
    try {
      final Process process = pb.start();
      final int exitStatus = process.waitFor();
      return (exitStatus == 0);
    } catch (IOException | InterruptedException e) {
      _log.error("Failed to load usbmuxd", e);
    }
    return false;
  }
}
