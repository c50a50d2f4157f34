/*
 * Starts the competition server: it finds the directory holding the running code, creates the
 * logs, programs, grading, scripting and web folders beside it, loads saved users and problems,
 * and opens an HTTP endpoint at /login. On a first run with no saved users it asks on the console
 * for a password for the default Judge account. After that it reads console lines in a loop and
 * hands each to the command dispatcher until exit() sets programState to 0, saves the data and
 * stops the server.
 */
package comp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@SuppressWarnings("restriction")
public class ProgrammingCompetition {
	
	private static final int portNumber = 27165;
	
	/**
	 * The main loop runs while this is 1; exit() is the only shown code that sets it to 0.
	 */
	private static int programState = 1;
	private static HttpServer server;
	private static Scanner input;	
	
	protected static String dataPath;
	protected static Logger logger;
	protected static Map<String, UserData> users;
	protected static Map<String, UserData> sessions;
	protected static List<String> problems;
	
	/**
	 * Holds the original console stream.
	 */
	protected static PrintStream defaultOut = System.out;
	
	public static void main(String[] args){
		System.out.print("Initializing programming competition server...");
		
		// dataPath becomes the directory containing the running jar or class folder, with a
		// trailing separator, e.g. /opt/comp/server.jar gives /opt/comp/, so every data folder and
		// users.db sit beside the code.
		dataPath = new File(ProgrammingCompetition.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getAbsolutePath();
		dataPath = dataPath.substring(0, dataPath.lastIndexOf(File.separator) + 1);
		
		Path logPath = Paths.get(dataPath + "logs");
		Path programPath = Paths.get(dataPath + "programs");
		Path gradingPath = Paths.get(dataPath + "grading");
		Path scriptingPath = Paths.get(dataPath + "scripting");
		Path webPath = Paths.get(dataPath + "web");
		
		// Set up directories
		if(!Files.exists(logPath)){
			try{
				Files.createDirectory(logPath);
			} catch (IOException e) {
				System.out.println("Failed to create log directory.");
				
				return;
			}
		}
		if(!Files.exists(programPath)){
			try{
				Files.createDirectory(programPath);
			} catch (IOException e) {
				System.out.println("Failed to create program directory.");
				
				return;
			}
		}
		if(!Files.exists(gradingPath)){
			try{
				Files.createDirectory(gradingPath);
			} catch (IOException e) {
				System.out.println("Failed to create grading directory.");
				
				return;
			}
		}
		// Bundled files are copied only when their folder is newly created, so files already in an
		// existing folder are left as they are.
		if(!Files.exists(scriptingPath)){
			try{
				Files.createDirectory(scriptingPath);
				Files.copy(ProgrammingCompetition.class.getResourceAsStream("/res/gradingBash.sh"), Paths.get(scriptingPath + "/gradingBash.sh"), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				System.out.println("Failed to create scripting directory.");
				
				return;
			}
		}
		if(!Files.exists(webPath)){
			try{
				Files.createDirectory(webPath);
				Files.copy(ProgrammingCompetition.class.getResourceAsStream("/res/home.php"), Paths.get(webPath + "/home.php"), StandardCopyOption.REPLACE_EXISTING);
				Files.copy(ProgrammingCompetition.class.getResourceAsStream("/res/index.php"), Paths.get(webPath + "/index.php"), StandardCopyOption.REPLACE_EXISTING);
				Files.copy(ProgrammingCompetition.class.getResourceAsStream("/res/post.php"), Paths.get(webPath + "/post.php"), StandardCopyOption.REPLACE_EXISTING);
				Files.copy(ProgrammingCompetition.class.getResourceAsStream("/res/scores.php"), Paths.get(webPath + "/scores.php"), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				System.out.println("Failed to create web directory.");
				
				return;
			}
		}
		
		// Set up static variables
		logger = new Logger(System.out, new File(logPath.toUri()));
		// Stops here if exit() ran while the logger was being set up.
		if(programState == 0){
			return;
		}
		// Empty collections are in place before UserData.Read(), which writes them out as a new
		// users.db when none exists and then replaces users and problems with what it loads;
		// sessions always starts empty.
		users = new HashMap<>();
		sessions = new HashMap<>();
		problems = new ArrayList<>();
		
		// Read user data
		if(!UserData.Read()){
			return;
		}
		System.out.println("done");
		
		// Set up server
		System.out.print("Attempting to bind to port " + portNumber + "...");
		try{
			// Backlog 0 lets the system choose the default, and the null executor makes the server
			// use its default executor.
			server = HttpServer.create(new InetSocketAddress(portNumber), 0);
			server.createContext("/login", new ConnectionHandler());
			server.setExecutor(null);
			server.start();
		}catch (Exception e){
			System.out.println("failed!");
			System.out.println("Failed to bind to port. Exiting gracefully.");
			
			e.printStackTrace();
			return;
		}
		System.out.println("success!");
		
		// Prompt for no user system login
		System.out.println(System.lineSeparator() + "Welcome to the programming competition server!" + System.lineSeparator());
		input = new Scanner(System.in);
		// A first run has no accounts, so the loop repeats until two matching, non-empty passwords
		// are entered, then stores Judge with the JUDGE type.
		if(users.isEmpty()){
			logger.log("Beginning registration of default user 'Judge'", Logger.LogLevel.INFO);
			boolean doRegistration = true;
			while(doRegistration){
				logger.setPrompt("Please enter a password for this user: ");
				String pass1 = readPassword();
				if(pass1.isEmpty()){
					logger.log("The password field can't be empty!", Logger.LogLevel.INFO);
					continue;
				}
				logger.setPrompt("Please re-enter the password for this user: ");
				String pass2 = readPassword();
				if(pass1.equals(pass2)){
					users.put("Judge", new UserData("Judge", pass1));
					users.get("Judge").setUserType(UserData.UserType.JUDGE);
					logger.setPrompt("> ");
					logger.log("Registration completed successfully!", Logger.LogLevel.INFO);
					doRegistration = false;
				}else{
					logger.setPrompt("> ");
					logger.log("The entered passwords don't match! Please try again!", Logger.LogLevel.INFO);
				}
			}
		}
		
		logger.log("Type 'help' for a list of commands.", Logger.LogLevel.INFO);
		
		while(programState == 1){
			// nextLine blocks until a full console line arrives, and each line is handled before
			// the next one is read.
			String command = input.nextLine();
			Commands.dispatchCommand(command);
		}
		input.close();
	}
	
	/**
	 * Saves users and problems only if the users map was created, so an exit during startup does
	 * not write an uninitialized store.
	 */
	protected static void exit(){
		programState = 0;
		System.out.println("Exiting...");
		if(users != null){
			UserData.Write();
		}
		if(server != null){
			server.stop(0);
		}
	}
	
	protected static String readPassword(){
		// Without a console, such as when input is piped, the password is read as an ordinary
		// echoed line from the shared Scanner.
		return System.console() == null ? input.nextLine() : String.valueOf(System.console().readPassword());
	}
}
