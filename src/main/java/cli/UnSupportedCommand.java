/*
 * A command whose act always throws UnSupportedCommandException. It parses nothing and returns
 * null for both its failure and operation strings.
 */
package cli;

import org.apache.log4j.Logger;

public class UnSupportedCommand extends Command{
	
	private static Logger _log = Logger.getLogger(UnSupportedCommand.class);	
	
	@Override
	public void act() throws Exception{
		throw new UnSupportedCommandException();	
	}
	
	@Override
	public String getFailureString(){return null;};
	
	@Override
	public String getOperationString(){return null;};
	
	@Override
	public void parseParams(){}
	
	@Override
	public void validateParams(){}
	
	
}
