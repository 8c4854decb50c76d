/*
 * Unloads and reloads usbmuxd through IosForwarderHandler, with a one-second pause between the two
 * calls. It takes no parameters beyond registering its command name. The failure text points at
 * permissions, and the help text says root is needed.
 */
package cli;

import daemon.ios.forwarder.IosForwarderHandler;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.SleepingBeauty;

public class RepairCommand extends Command{
	
	private static Logger _log = Logger.getLogger(RepairCommand.class);	
	
	@Override
	public void act() throws Exception{
		_log.info("trying to unload and load usbmuxd");
		IosForwarderHandler.unloadUsbmuxd();
		// The 1000 ms sleep is the only thing separating the unload and load calls; without it the
		// load would follow the unload at once.
		SleepingBeauty.sleep(1000L);
		IosForwarderHandler.loadUsbmuxd();
	}
	
	@Override
	public String getFailureString(){
		return "Failed to repair connection to iOS devices, please check permission";
	}
	
	@Override
	public String getOperationString(){
		return "Repairing connection to iOS devices";
	}
	
	@Override
	public void parseParams(){
		commander.addCommand(COMMANDS.REPAIR.toString(), this);
		commander.parse(getArgs());
	}
	
	@Override
	public void validateParams(){}
	
	
	public static void printHelp(){	
		System.out.println();
		Options options = new Options();
		
		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));
		
		HelpFormatter formatter = new HelpFormatter();
		// This help uses a width of 150 rather than the 100 set by the other help printers here,
		// so its lines wrap later.
		formatter.setWidth(150);
		formatter.printHelp(COMMANDS.REPAIR+" "  + "[-verbose]",
							"Fix connection issues with iOS devices(requires root permission)",
							options,
							"");			
	}

}
