/*
 * Tests the console command dispatcher by checking the text each command prints. Before each test,
 * the shared static state is rebuilt: a logger writes to an in-memory console and to a temporary
 * log folder, and the users map holds a judge and a plain user. Most tests go through run, which
 * clears the captured text, requires dispatchCommand to accept the command, and returns only that
 * command's output. The steps in the users test depend on their order: Alice is promoted before
 * she is demoted, and she is deleted last.
 */
package comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import comp.UserData.UserType;

public class CommandsTest {
	
	/**
	 * JUnit makes a fresh empty folder for each test, so log files never build up between runs.
	 */
	@TempDir
	File logs;
	
	private ByteArrayOutputStream console;
	
	@BeforeEach
	void setUp() {
		console = new ByteArrayOutputStream();
		// Automatic flushing makes printed lines reach the byte buffer before a test reads it.
		ProgrammingCompetition.logger = new Logger( new PrintStream( console, true ), logs );
		// A new map each time keeps the accounts changed by one test out of the next.
		ProgrammingCompetition.users = new HashMap<>();
		ProgrammingCompetition.users.put( "Judge", new UserData( "Judge", "secret" ) );
		ProgrammingCompetition.users.get( "Judge" ).setUserType( UserType.JUDGE );
		ProgrammingCompetition.users.put( "Alice", new UserData( "Alice", "pw" ) );
	}
	
	/** Runs a command and returns what it printed */
	private String run( String command ) {
		// Without the reset, the returned text would also hold the output of earlier commands.
		console.reset();
		// Because this asserts true, run only suits commands that dispatchCommand accepts, and an
		// unknown command has to be tested directly.
		assertTrue( Commands.dispatchCommand( command ) );
		return console.toString();
	}
	
	@Test
	void helpListsCommandsAndExplainsEach() {
		assertTrue( run( "help" ).contains( "Valid commands are: [help, users, exit]" ) );
		assertTrue( run( "help users" ).contains( "Proper usage: 'users <register/delete/list/promote/demote> [username]'" ) );
		// The uppercase "INFO" is still taken as the help command.
		assertTrue( run( "INFO exit" ).contains( "Aliases: [stop]" ) );
		assertTrue( run( "help help" ).contains( "Aliases: [info]" ) );
		assertTrue( run( "help nothing" ).contains( "Unknown command 'nothing'" ) );
		assertTrue( run( "help users exit" ).contains( "Too many arguments!" ) );
	}
	
	@Test
	void usersManagesAccountsAndRefusesBadArguments() {
		assertTrue( run( "users" ).contains( "Not enough arguments!" ) );
		assertTrue( run( "users list" ).contains( "Registered users: [" ) );
		assertTrue( run( "users shuffle" ).contains( "Unknown option 'shuffle'" ) );
		assertTrue( run( "users register Alice" ).contains( "This username is already taken!" ) );
		assertTrue( run( "users register" ).contains( "Correct usage: users register [username]" ) );
		
		// The singular "user" is accepted here just as "users" is.
		assertTrue( run( "user promote Alice" ).contains( "Successfully promoted user 'Alice' to a judge!" ) );
		assertEquals( UserType.JUDGE, ProgrammingCompetition.users.get( "Alice" ).getUserType() );
		assertTrue( run( "users promote Alice" ).contains( "User 'Alice' is already a judge!" ) );
		assertTrue( run( "users promote Bob" ).contains( "No user found with the name 'Bob'" ) );
		assertTrue( run( "users promote" ).contains( "Correct usage: users promote [username]" ) );
		
		// Demoting works only because Alice was promoted in the steps above.
		assertTrue( run( "users demote Alice" ).contains( "Successfully demoted user 'Alice' to a user!" ) );
		assertEquals( UserType.USER, ProgrammingCompetition.users.get( "Alice" ).getUserType() );
		assertTrue( run( "users demote Alice" ).contains( "User 'Alice' is already a user!" ) );
		assertTrue( run( "users demote Bob" ).contains( "No user found with the name 'Bob'" ) );
		assertTrue( run( "users demote" ).contains( "Correct usage: users demote [username]" ) );
		
		// The mixed-case "aLiCe" still finds the account, and the reply names it by its stored
		// spelling 'Alice'.
		assertTrue( run( "users delete aLiCe" ).contains( "Successfully deleted user 'Alice'" ) );
		assertFalse( ProgrammingCompetition.users.containsKey( "Alice" ) );
		assertTrue( run( "users delete Alice" ).contains( "No user found with a name matching 'Alice'" ) );
		assertTrue( run( "users delete" ).contains( "Correct usage: users delete [username]" ) );
	}
	
	@Test
	void unknownCommandIsRefused() {
		// An unknown command makes dispatchCommand return false, so it is called without run.
		assertFalse( Commands.dispatchCommand( "launch" ) );
		assertTrue( console.toString().contains( "Unknown command 'launch'" ) );
	}
	
}
