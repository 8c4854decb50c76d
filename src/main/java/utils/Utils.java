/*
 * Static helpers for log setup, the per-user data folder and its properties file, a key-value
 * settings store, and console input that falls back to standard input. Each settings read or write
 * reloads the whole file from the path that Configuration reports, so Configuration must be
 * initialised first. Each store rewrites every key.
 */
package utils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/* general helpers: logger, application folders, stored settings and console input */
public class Utils {

	/**
	 * Fields in order: ISO 8601 time, thread name, level padded to five characters, last part of
	 * the logger name, then the message and a line separator.
	 */
	private static final String LOG_PATTERN = "%d{ISO8601} [%t] %-5p %c{1} - %m%n";

	/**
	 * Created on first use and kept, so successive lines read from standard input share one buffer
	 * and no input is lost between calls.
	 */
	private static BufferedReader stdinReader = null;

	private Utils() {
	}

	public static void initLogger(String logPath, boolean verbose) {
		Logger root = Logger.getRootLogger();
		// Removing the existing appenders first means that a second call replaces the outputs
		// instead of doubling them.
		root.removeAllAppenders();
		root.setLevel(Level.INFO);
		// Creates the log folder if it is missing. logPath must name a parent folder, because
		// getParentFile returns null for a bare file name.
		new File(logPath).getParentFile().mkdirs();
		try {
			// The final true appends to an existing log instead of truncating it.
			root.addAppender(new FileAppender(new PatternLayout(LOG_PATTERN), logPath, true));
		} catch (IOException e) {
			throw new RuntimeException("Failed to open log file: " + logPath, e);
		}
		if (verbose) {
			root.addAppender(new ConsoleAppender(new PatternLayout(LOG_PATTERN)));
		}
	}

	public static String getOrCreateApplicationDataDir(String productName) {
		// For product name p the folder is .p in the user's home, created with any missing
		// parents. mkdirs returns false for an existing folder, and that result is ignored.
		File dir = new File(System.getProperty("user.home"), "." + productName);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static File getOrCreateAppPropFile(String productName) {
		File f = new File(getOrCreateApplicationDataDir(productName), productName + ".properties");
		try {
			// createNewFile does nothing when the file already exists, so stored settings are
			// kept; it only makes sure a later load finds a file.
			f.createNewFile();
		} catch (IOException e) {
			throw new RuntimeException("Failed to create property file: " + f, e);
		}
		return f;
	}

	/** the folder that the running jar (or classes folder) stands in */
	public static String getApplicationBaseDir() {
		try {
			File location = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// When running from a jar, the location is the jar file, so its parent folder is
			// returned; when running from a classes folder, the folder itself is returned.
			return location.isFile() ? location.getParent() : location.getAbsolutePath();
		} catch (Exception e) {
			throw new RuntimeException("Failed to find the application folder", e);
		}
	}

	public static String readUserNameFromAppPropFile() {
		return getPropFromAppPropFile(AppPropConst.USER_NAME.toString());
	}

	public static String readPasswordFromAppPropFile() {
		return getPropFromAppPropFile(AppPropConst.USER_PASSWORD.toString());
	}

	public static String getPropFromAppPropFile(String key) {
		return loadAppProps().getProperty(key);
	}

	public static void storeUserNameAtAppPropFile(String userName) {
		storePropertyAtAppPropFile(AppPropConst.USER_NAME.toString(), userName);
	}

	public static void storePasswordAtAppPropFile(String password) {
		storePropertyAtAppPropFile(AppPropConst.USER_PASSWORD.toString(), password);
	}

	public static void storePropertyAtAppPropFile(String key, String value) {
		// Read, modify, write of the whole file: every other stored key is written back unchanged.
		Properties props = loadAppProps();
		props.setProperty(key, value);
		saveAppProps(props);
	}

	public static void cleanAllStoredData() {
		Properties props = loadAppProps();
		// Only the keys named by AppPropConst are removed; any other properties in the file are
		// written back.
		for (AppPropConst key : AppPropConst.values()) {
			props.remove(key.toString());
		}
		saveAppProps(props);
	}

	public static String readUserNameFromConsole() {
		Console console = System.console();
		// System.console() is null when input is not an interactive terminal, for example when it
		// is redirected; lines then come from standard input.
		return console != null ? console.readLine() : readStdinLine();
	}

	public static char[] readPasswordFromConsole() {
		Console console = System.console();
		if (console != null) {
			return console.readPassword();
		}
		String line = readStdinLine();
		// At end of input readLine returns null, which becomes an empty password rather than null.
		return line == null ? new char[0] : line.toCharArray();
	}

	/** the local adb: $ANDROID_HOME/platform-tools/adb where it exists, else adb from PATH */
	public static String getAdbPath() {
		String androidHome = System.getenv("ANDROID_HOME");
		if (androidHome != null) {
			File adb = new File(androidHome, "platform-tools" + File.separator + "adb");
			// Only an existing regular file counts. Otherwise the bare name adb leaves the lookup
			// to the PATH of whatever runs it.
			if (adb.isFile()) {
				return adb.getAbsolutePath();
			}
		}
		return "adb";
	}

	/**
	 * Synchronized so that concurrent callers neither create two readers nor split a line between
	 * them.
	 */
	private static synchronized String readStdinLine() {
		if (stdinReader == null) {
			stdinReader = new BufferedReader(new InputStreamReader(System.in));
		}
		try {
			return stdinReader.readLine();
		} catch (IOException e) {
			throw new RuntimeException("Failed to read from standard input", e);
		}
	}

	private static Properties loadAppProps() {
		Properties props = new Properties();
		// Loads fresh on every call, so nothing cached can go stale. Fails with RuntimeException
		// when the file cannot be opened or read.
		try (InputStream in = new FileInputStream(Configuration.getInstance().getAppPropPath())) {
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read stored data", e);
		}
		return props;
	}

	private static void saveAppProps(Properties props) {
		try (OutputStream out = new FileOutputStream(Configuration.getInstance().getAppPropPath())) {
			// Properties.store escapes keys and values and still writes its own timestamp comment
			// line; a null comment adds no further line.
			props.store(out, null);
		} catch (IOException e) {
			throw new RuntimeException("Failed to store data", e);
		}
	}
}
