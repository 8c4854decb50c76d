/*
 * Caches whether os.name contains "OS X", computed on the first isOsx call.
 */
package utils;

public class OSDetector {
	
	private static Boolean isMac = null;
	
	public static boolean isOsx() {
		if(isMac == null) {
			synchronized (OSDetector.class) {
				if(isMac == null) {
					isMac = System.getProperty("os.name").contains("OS X");
				}
			}
		}
		return isMac;
	}

}
