/*
 * Interprets console commands typed by the operator. dispatchCommand splits a line into a command
 * word and its arguments, and executeCommand matches the command and subcommand names ignoring
 * case. The users subcommands read and change the shared users map, which is keyed by username,
 * and report every outcome through the shared logger. Registration changes the logger prompt while
 * it reads passwords, and sets it back to '> ' on every path once a password has been read.
 */
package comp;

import java.util.Arrays;

import comp.Logger.LogLevel;
import comp.UserData.UserType;

/**
 * Extends ProgrammingCompetition so that the static users map, logger, exit and readPassword used
 * below resolve without qualification; the class keeps no state of its own.
 */
public class Commands extends ProgrammingCompetition {
	
	/**
	 * Executes the 'command' with the specified 'args'
	 * @param command The command to execute
	 * @param args The arguments to the command
	 * @return <code>true</code> if the command exists, <code>false</code> otherwise
	 */
	private static boolean executeCommand( String command, String[] args ) {
		
		// exit program
		if( command.equalsIgnoreCase( "exit" ) || command.equalsIgnoreCase( "stop" ) ) {
			exit();
			return true;
			
		// print help page
		} else if( command.equalsIgnoreCase( "help" ) || command.equalsIgnoreCase( "info" ) ) {
			
			// The per-command help page is shown only for exactly one argument; zero arguments
			// list the commands and two or more are rejected.
			if( args.length == 1 ) {
			
				String arg = args[0];
				
				if( arg.equalsIgnoreCase( "help" ) ) {
					logger.log( "-- Showing help page for command 'help' --", LogLevel.INFO );
					logger.log( "     help - Prints a list of commands or gives more information on a command.", LogLevel.INFO );
					logger.log( "     Proper usage: 'help <command>'", LogLevel.INFO );
					logger.log( "     Aliases: [info]", LogLevel.INFO );
					
				} else if( arg.equalsIgnoreCase( "users" ) ) {
					logger.log( "-- Showing help page for command 'users' --", LogLevel.INFO );
					logger.log( "     users - Allows management of registered users.", LogLevel.INFO );
					logger.log( "     Proper usage: 'users <register/delete/list/promote/demote> [username]'", LogLevel.INFO );
					logger.log( "     Aliases: [user]", LogLevel.INFO );
					
				} else if( arg.equalsIgnoreCase( "exit" ) ) {
					logger.log( "-- Showing help page for command 'exit' --", LogLevel.INFO );
					logger.log( "     exit - Closes the server and exits the program.", LogLevel.INFO );
					logger.log( "     Proper usage: 'exit'", LogLevel.INFO );
					logger.log( "     Aliases: [stop]", LogLevel.INFO );
					
				} else {
					logger.log( "Unknown command '" + arg + "'", LogLevel.INFO );
					logger.log( "Valid commands are: [help, users, exit]", LogLevel.INFO );
	
				}
				
			} else if( args.length == 0 ) {
				logger.log( "Valid commands are: [help, users, exit]", LogLevel.INFO );
				logger.log( "Type 'help <command>' to get more information on a command.", LogLevel.INFO );
			} else {
				logger.log( "Too many arguments!", LogLevel.INFO );
				logger.log( "Correct usage: help <command>", LogLevel.INFO );
			}
			
			return true;
			
		// manage users
		} else if( command.equalsIgnoreCase( "users" ) || command.equalsIgnoreCase( "user" ) ) {
			
			// Every branch under users returns true, even on bad arguments, so the caller gets
			// false only for an unrecognised top-level command.
			if( args.length == 0 ) {
				logger.log( "Not enough arguments!", LogLevel.INFO );
				logger.log( "Correct usage: users <register/delete/list/promote/demote> [username]", LogLevel.INFO );
				return true;
				
			} else if( args[0].equalsIgnoreCase( "list" ) ) {
				logger.log( "Registered users: " + Arrays.toString( users.keySet().toArray() ), LogLevel.INFO );
				return true;
				
			} else if( args[0].equalsIgnoreCase( "promote" ) ) {
				if( args.length != 2 ) {
					logger.log( "Incorrect number of arguments!", LogLevel.INFO );
					logger.log( "Correct usage: users promote [username]", LogLevel.INFO );
					return true;
				}
				
				// The lookup uses the exact key, so promote and demote match usernames
				// case-sensitively, unlike delete further down.
				if( users.containsKey( args[1] ) ) {
					UserData data = users.get( args[1] );
					// Only a USER becomes a JUDGE; any other type is reported as already being a
					// judge.
					if( data.getUserType() == UserType.USER ) {
						data.setUserType( UserType.JUDGE );
						logger.log( "Successfully promoted user '" + args[1] + "' to a judge!", LogLevel.INFO );
					} else {
						logger.log( "User '" + args[1] + "' is already a judge!", LogLevel.INFO );
					}
					return true;
				} else {
					logger.log( "No user found with the name '" + args[1] + "'", LogLevel.INFO );
					return true;
				}
				
			} else if( args[0].equalsIgnoreCase( "demote" ) ) {
				if( args.length != 2 ) {
					logger.log( "Incorrect number of arguments!", LogLevel.INFO );
					logger.log( "Correct usage: users demote [username]", LogLevel.INFO );
					return true;
				}
				
				if( users.containsKey( args[1] ) ) {
					UserData data = users.get( args[1] );
					// Only a JUDGE is changed back to USER; any other type is reported as already
					// being a user.
					if( data.getUserType() == UserType.JUDGE ) {
						data.setUserType( UserType.USER );
						logger.log( "Successfully demoted user '" + args[1] + "' to a user!", LogLevel.INFO );
					} else {
						logger.log( "User '" + args[1] + "' is already a user!", LogLevel.INFO );
					}
					return true;
				} else {
					logger.log( "No user found with the name '" + args[1] + "'", LogLevel.INFO );
					return true;
				}
				
				
			} else if( args[0].equalsIgnoreCase( "register" ) ) {
				if( args.length != 2 ) {
					logger.log( "Incorrect number of arguments!", LogLevel.INFO );
					logger.log( "Correct usage: users register [username]", LogLevel.INFO );
					return true;
				}
				
				// The duplicate check is exact-case, so a name differing only in case can still be
				// registered, and delete then removes whichever of the two its iteration reaches
				// first.
				if( users.containsKey( args[1] ) ) {
					logger.log( "This username is already taken!", LogLevel.INFO );
					logger.log( "Failed to register new user.", LogLevel.INFO );
					return true;
				}
				
				// The prompt is set before each read so the console shows what is being asked for;
				// an empty first password ends registration before the second read.
				logger.setPrompt( "Please enter a password for this user: " );
				String pass1 = readPassword();
				if( pass1.isEmpty() ) {
					logger.setPrompt( "> " );
					logger.log( "The password field can't be empty!", LogLevel.INFO );
					logger.log( "Failed to register new user.", LogLevel.INFO );
					return true;
				}
				logger.setPrompt( "Please re-enter the password for this user: " );
				String pass2 = readPassword();
				
				// A new UserData entry is stored only when both entries are equal, and it keeps
				// pass1 exactly as typed.
				if( pass1.equals( pass2 ) ) {
					users.put( args[1], new UserData( args[1], pass1 ) );
					logger.setPrompt( "> " );
					logger.log( "Successfully registered new user '" + args[1] + "'", LogLevel.INFO );
					return true;
				} else {
					logger.setPrompt( "> " );
					logger.log( "The entered passwords don't match!", LogLevel.INFO );
					logger.log( "Failed to register new user.", LogLevel.INFO );
					return true;
				}
				
			} else if( args[0].equalsIgnoreCase( "delete" ) ) {
				if( args.length != 2 ) {
					logger.log( "Incorrect number of arguments!", LogLevel.INFO );
					logger.log( "Correct usage: users delete [username]", LogLevel.INFO );
					return true;
				}
				
				String argLower = args[1].toLowerCase();
				
				// Names are compared in lower case, so 'Judge1' deletes a stored 'JUDGE1'; the
				// method returns right after the removal, so the iterator is never advanced over
				// the changed key set.
				for( String user : users.keySet() ) {
					if( user.toLowerCase().equals( argLower ) ) {
						users.remove( user );
						logger.log( "Successfully deleted user '" + user + "'", LogLevel.INFO );
						return true;
					}
				}
				
				logger.log( "No user found with a name matching '" + args[1] + "'", LogLevel.INFO );
				return true;
				
			} else {
				logger.log( "Unknown option '" + args[0] + "'", LogLevel.INFO );
				return true;
				
			}
			
		}
		
		// Reached only when no known command or alias matched.
		logger.log( "Unknown command '" + command + "'", LogLevel.INFO );
		return false;
		
	}
	
	/**
	 * Parses the 'command' and returns its appropriate call to the
	 *         {@link #executeCommand(String, String[])} method
	 * @param command The command to execute
	 * @return {@link #executeCommand(String, String[])}
	 */
	protected static boolean dispatchCommand( String command ) {
		// Splitting on a single space keeps empty words: "users  list" gives ["users", "",
		// "list"], so args[0] is "" and is reported as unknown option ''. An empty line gives [""]
		// and becomes unknown command '', which returns false.
		String[] splitCommand = command.split( " " );
		// When only the command word is present, copyOfRange from index 1 yields an empty argument
		// array.
		return executeCommand( splitCommand[0], Arrays.copyOfRange( splitCommand, 1, splitCommand.length ) );
	}
	
}
