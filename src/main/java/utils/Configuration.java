/*
 * Holds process-wide settings for one product. initConfiguration, called once, names the product,
 * sets up the log file, and reads the user, password, project and server entries from the
 * product's properties file. The getters then return those entries. runCommand is a standalone
 * helper that starts an external command, optionally destroys it after a timeout, and collects its
 * combined output.
 */
package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/* general configuration 
 * read from app property
 */
public class Configuration {
	/**
	 * Created lazily by getInstance, with a second check under the class lock.
	 */
	private static Configuration INSTANCE = null;
	
	private String PRODUCT_NAME = null;
	private String logPath = null;
	private String appPropertyPath = null;
	private String userName = null;
	private String password = null;
	private String projectName = null;
	private String serverIp = null;
	private String serverPort = null;
	private String adbPath = null;
	
	public static class RunResult {
		public Process process = null;
		public String result = null;
	}
	
	public static Configuration getInstance() {
		if(INSTANCE == null) {
			synchronized (Configuration.class) {
				if (INSTANCE == null) {
					INSTANCE = new Configuration();
				}
			}
		}
		return INSTANCE;
	}
	
	public void initConfiguration(String productName, boolean isDaemonPath) {
		// A non-null product name marks initialization, so a second call throws instead of
		// reloading.
		if(PRODUCT_NAME != null) {
			throw new IllegalStateException("Configuration is already initialized");
		}
		if(productName == null || productName.isEmpty()) {
			throw new RuntimeException("Product name must not be null or empty");
		}
		
		getInstance().PRODUCT_NAME = productName;
		
		String logsFolder = null;
		if(isDaemonPath) {
			//log path in daemon: application base dir/logs
			logsFolder = Utils.getApplicationBaseDir() + File.separator + "logs" + File.separator;
		} else {
			//path in standalone: application data dir of the product
			logsFolder = Utils.getOrCreateApplicationDataDir(productName) + File.separator; 
		}
		// For example, product "MyTool" in standalone mode gives <app data dir>/mytool.log.
		logPath = logsFolder + getProductName().toLowerCase() + ".log";
		Utils.initLogger(logPath, false);
		
		//init user, password, project and server settings
		File f = Utils.getOrCreateAppPropFile(PRODUCT_NAME);
		// The file is created or located before the read helpers below, which are given no path.
		appPropertyPath = f.getAbsolutePath();
		userName = Utils.readUserNameFromAppPropFile();
		password = Utils.readPasswordFromAppPropFile();
		projectName = Utils.getPropFromAppPropFile(AppPropConst.PROJECT_NAME.toString());
		serverIp = Utils.getPropFromAppPropFile(AppPropConst.SERVER_IP.toString());
		// The port is kept as the raw string, and callers parse it.
		serverPort = Utils.getPropFromAppPropFile(AppPropConst.SEEVER_PORT.toString());
	}
	
	public String getProductName() {
		if(PRODUCT_NAME == null || PRODUCT_NAME.isEmpty()) {
			throw new IllegalStateException("Product name null or empty");
		}
		return PRODUCT_NAME;
	}
	
	public String getLogPath() {
		return logPath;
	}
	
	public String getAppPropPath() {
		return appPropertyPath;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getServerIp() {
		return serverIp;
	}

	public String getServerPort() {
		return serverPort;
	}

	public String getProjectName() {
		return projectName;
	}

	
	/**
	 * Throws until initConfiguration has set the product name.
	 */
	public void checkConfiguration() {
		if(PRODUCT_NAME == null) {
			throw new IllegalStateException("Configuration must be initialized first");
		}
	}

	/**
	 * Runs commands in dir with stderr merged into stdout, and blocks until the output stream
	 * ends. The timeout is in milliseconds, and 0 or less means no limit.
	 */
	public static RunResult runCommand(File dir, long timeout, String... commands) throws IOException {
		RunResult result = new RunResult();
		ProcessBuilder pb = new ProcessBuilder(commands);
		pb.directory(dir);
		pb.redirectErrorStream(true);

		result.process = pb.start();

		if (timeout > 0) {
			// Destroying the process closes its output, which ends the read loop below.
			BackgroundTasks.getInstance().schedule("Kill process after " + timeout, new Runnable() {
				@Override
				public void run() {
					result.process.destroy();
				}
			}, timeout, TimeUnit.MILLISECONDS);
		}
		StringBuilder buf = new StringBuilder();

		BufferedReader reader = new BufferedReader(new InputStreamReader(result.process.getInputStream(), "UTF-8"));
		String readLine = null;
		try {
			// Each line gets a "\n", so output lines "a" and "b" become "a\nb\n" regardless of the
			// platform line ending.
			while ((readLine = reader.readLine()) != null) {
				buf.append(readLine);
				buf.append("\n");
			}
		} finally {
			reader.close();
		}
		result.result = buf.toString();
		return result;
	}
	
	
}
