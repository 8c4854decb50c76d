/*
 * Lists a user's projects on a cloud server. parseParams fills ip, port, userName and password
 * from the command line, then from the stored Configuration, and prompts on the console for a user
 * name or password that is still missing. validateParams checks the resulting values. act fetches
 * the projects through CloudServerCom and prints each name, or a no-projects message when the
 * collection is empty.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.CloudServerCom;
import utils.Configuration;
import utils.Utils;

public class ProjectsListCommand extends Command{
	
	private static Logger _log = Logger.getLogger(ProjectsListCommand.class);	
	
	@Parameter(names = "-ip", description = "IP of server machine", required = false)
	public String ip;
	
	/**
	 * -1 marks the port as not given, and parseParams replaces it only from the stored server
	 * port, so it stays -1 when neither source has one.
	 */
	@Parameter(names = "-port", description = "Port", required = false)
	public int port = -1;
	
	@Parameter(names = "-username", description = "User name", required = false)
	public String userName;
	
	@Parameter(names = "-password", description = "Password", required = false)
	public String password;
	
	@Override
	public void act() throws Exception{
		Collection<CloudServerProjectInfo> cloudServerProjectInfo = CloudServerCom.getUserProjects(ip, port, userName, password);
		StringBuilder str;
		// An empty collection takes the else branch. With projects A and B the text is the header,
		// then A and B, each followed by a space, a newline and a space.
		if(cloudServerProjectInfo.size()>=1){
			str = new StringBuilder("Available projects are: "); str.append(" \n ");
			for(CloudServerProjectInfo info : cloudServerProjectInfo){
				str.append(info.getName());str.append(" \n ");
			}
		}else{
			str = new StringBuilder("No available projects for user: " + userName);
		}
		System.out.println(str);
		_log.info(str);
	}
	
	@Override
	public String getFailureString(){
		return "Failed to get projects list from server";
	}
	
	@Override
	public String getOperationString(){	
		return "Connecting to server, will get projects for user: " + userName;
	}
	
	@Override
	public void parseParams(){
		commander.addCommand(COMMANDS.PROJECTS_LIST.toString(), this);
		commander.parse(getArgs());
		
		// Each credential is resolved in this order: command-line value, then stored
		// Configuration, then a console prompt. An empty string counts as missing at every step.
		if(userName == null || userName.isEmpty()){
			userName = Configuration.getInstance().getUserName();
		}
		if(userName == null || userName.isEmpty()){
			System.out.println("UserName:");
			userName = Utils.readUserNameFromConsole();
			validateNullOrEmpty(userName, "User name is empty");
		}
		if(password == null || password.isEmpty()){
			password = Configuration.getInstance().getPassword();
		}
		if(password == null || password.isEmpty()){
			System.out.println("Password:");
			// The prompt's answer is converted with String.valueOf and checked at once.
			password = String.valueOf(Utils.readPasswordFromConsole());
			validateNullOrEmpty(password, "Password is empty");
		}
		if(ip == null || ip.isEmpty()){
			ip = Configuration.getInstance().getServerIp();
		}
		// The stored port is parsed only when present and non-empty; a non-numeric stored value
		// makes Integer.parseInt throw NumberFormatException.
		if(port == -1){
			String psw = Configuration.getInstance().getServerPort();
			if(psw != null && !psw.isEmpty()){
				port = Integer.parseInt(psw);
			}
		}
	}
	
	@Override
	public void validateParams(){
		checkPort(port);
		validateIpAndPort(ip,port);
		// These checks cover credentials that came from the command line or Configuration, which
		// parseParams does not check; only prompted values are checked there.
		validateNullOrEmpty(userName, "User Name is empty");
		validateNullOrEmpty(password, "Password is empty");
	}	
	
	public static void printHelp(){
		System.out.println();
		Options options = new Options();
		
		OptionBuilder.withDescription("Cloud server IP");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("cloud server ip");
		options.addOption(OptionBuilder.create("ip"));
		
		OptionBuilder.withDescription("Port");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("port");
		options.addOption(OptionBuilder.create("port"));
		
		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(100);
		formatter.printHelp(COMMANDS.PROJECTS_LIST+" "  + "[-ip <ip>] [-port <port>] [-verbose]",
				"Connecting to server for getting projects for current user",
				options,
				"");		
	}
}
