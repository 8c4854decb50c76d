/*
 * A checked exception with no message or fields, thrown by UnSupportedCommand.act.
 */
package cli;

import org.apache.log4j.Logger;

public class UnSupportedCommandException extends Exception{

	private static Logger _log = Logger.getLogger(UnSupportedCommandException.class);
	
}
