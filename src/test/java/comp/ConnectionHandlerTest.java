/*
 * Starts a real HTTP server on a free local port, with ConnectionHandler bound to /login, and
 * sends form posts shaped like those of the web pages, then checks the raw reply text. Setup
 * points the data path at a "data" folder in the working folder, creates and empties its
 * subfolders, copies the grading script resource into it, and resets the static users, sessions
 * and problems. The replies seen are: a session id from a login, "-1" for a refused request, an
 * empty reply when a plain user asks for a judge-only query, and "success" or a number for the
 * actions that work. Uploaded files are written straight into the data folder, and the handler is
 * given only their names.
 */
package comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import comp.UserData.UserType;

/** Runs the handler as main joins it, with the data folder laid out in a folder of the working folder */
public class ConnectionHandlerTest {
	
	/**
	 * This is the client address sent in the first form field; the login test shows that a session
	 * is bound to it.
	 */
	private static final String ADDR = "127.0.0.1";
	
	private HttpServer server;
	
	@BeforeEach
	void setUp() throws IOException {
		// The trailing separator is needed because sub-paths such as "logs" are appended directly
		// to dataPath.
		ProgrammingCompetition.dataPath = new File( "data" ).getAbsolutePath() + File.separator;
		for( String dir : new String[] { "logs", "programs", "grading", "scripting" } ) {
			File folder = new File( ProgrammingCompetition.dataPath + dir );
			folder.mkdirs();
			// The folders are emptied so that leftovers from earlier runs cannot affect checks
			// such as the count of graded files after a reset.
			for( File f : folder.listFiles() )
				f.delete();
		}
		// Files.copy throws if the target already exists, so this works on repeated runs only
		// because the loop above emptied the scripting folder.
		Files.copy( ConnectionHandler.class.getResourceAsStream( "/res/gradingBash.sh" ), Paths.get( ProgrammingCompetition.dataPath + "scripting/gradingBash.sh" ) );
		
		ProgrammingCompetition.logger = new Logger( new PrintStream( new ByteArrayOutputStream() ), new File( ProgrammingCompetition.dataPath + "logs" ) );
		ProgrammingCompetition.users = new HashMap<>();
		ProgrammingCompetition.sessions = new HashMap<>();
		ProgrammingCompetition.problems = new ArrayList<>();
		ProgrammingCompetition.users.put( "Judge", new UserData( "Judge", "secret" ) );
		ProgrammingCompetition.users.get( "Judge" ).setUserType( UserType.JUDGE );
		ProgrammingCompetition.users.put( "Alice", new UserData( "Alice", "pw" ) );
		
		// Port 0 lets the system choose a free port, and post reads it back from getAddress().
		server = HttpServer.create( new InetSocketAddress( 0 ), 0 );
		server.createContext( "/login", new ConnectionHandler() );
		// With no executor set, HttpServer uses its default one.
		server.setExecutor( null );
		server.start();
	}
	
	@AfterEach
	void tearDown() {
		// A delay of 0 stops the server at once and frees the port for the next test.
		server.stop( 0 );
	}
	
	/** Posts the fields as the web pages do, with the address first, and returns the answer */
	private String post( String addr, String... fields ) throws IOException {
		StringBuilder body = new StringBuilder( "0=" + URLEncoder.encode( "addr=" + addr, "UTF-8" ) );
		// The fields alternate between name and value, so an odd count makes fields[i + 1] go out
		// of range.
		for( int i = 0; i < fields.length; i += 2 )
			body.append( "&" + fields[i] + "=" + URLEncoder.encode( fields[i + 1], "UTF-8" ) );
		HttpURLConnection connection = (HttpURLConnection) new URL( "http://localhost:" + server.getAddress().getPort() + "/login" ).openConnection();
		connection.setRequestMethod( "POST" );
		connection.setDoOutput( true );
		connection.getOutputStream().write( body.toString().getBytes( "UTF-8" ) );
		// HttpURLConnection throws on an HTTP error status, so such a reply fails the test instead
		// of being returned as text.
		return new String( connection.getInputStream().readAllBytes(), "UTF-8" );
	}
	
	private String login( String name, String password ) throws IOException {
		return post( ADDR, "username", name, "password", password );
	}
	
	/** Uploads a file into the data folder as post.php does and returns its name */
	private String upload( String name, String content ) throws IOException {
		// The file is written at the root of the data folder, the place where the handler looks
		// for an uploaded name.
		Files.writeString( Paths.get( ProgrammingCompetition.dataPath + name ), content );
		return name;
	}
	
	private void postProblem( String problem, String grader ) throws IOException {
		String judge = login( "Judge", "secret" );
		assertEquals( "success", post( ADDR, "session", judge, "query", "judge", "problem", problem, "file", upload( "grader.sh", grader ) ) );
	}
	
	@Test
	void loginGivesOneSessionPerAddressAndRefusesWrongPasswords() throws IOException {
		// A wrong password and an unknown name are both refused with the same "-1".
		assertEquals( "-1", login( "Judge", "wrong" ) );
		assertEquals( "-1", login( "Nobody", "secret" ) );
		String session = login( "Judge", "secret" );
		assertNotEquals( "-1", session );
		// A second login from the same address returns the same session rather than a new one.
		assertEquals( session, login( "Judge", "secret" ) );
		// The right session from a different address is refused.
		assertEquals( "-1", post( "10.0.0.9", "session", session, "query", "data" ) );
		assertEquals( "-1", post( ADDR, "session", "12345", "query", "data" ) );
	}
	
	@Test
	void judgeRegistersUsersAndOthersCannot() throws IOException {
		String judge = login( "Judge", "secret" );
		// "1" means the account was created; a second registration of Bob is refused below, and so
		// is a password of a single space.
		assertEquals( "1", post( ADDR, "session", judge, "query", "register", "username", "Bob", "password", "pw" ) );
		assertEquals( "-1", login( "Bob", "wrong" ) );
		assertNotEquals( "-1", login( "Bob", "pw" ) );
		assertEquals( "-1", post( ADDR, "session", judge, "query", "register", "username", "Bob", "password", "other" ) );
		assertEquals( "-1", post( ADDR, "session", judge, "query", "register", "username", "Carol", "password", " " ) );
		String alice = login( "Alice", "pw" );
		// A plain user gets an empty reply, and no account is made.
		assertEquals( "", post( ADDR, "session", alice, "query", "register", "username", "Dave", "password", "pw" ) );
		assertFalse( ProgrammingCompetition.users.containsKey( "Dave" ) );
	}
	
	@Test
	void contestantSolvesPostedProblemAndScoreboardShowsIt() throws IOException {
		// This file sits in the working folder, outside the data folder, and must still exist
		// after the problem is posted.
		Files.writeString( Paths.get( "notes.txt" ), "the operator's" );
		// The grader runs the submitted file, passed as $1, with bash and prints 10 if its output
		// is 42, or 0 otherwise.
		postProblem( "Print 42;\nnothing else", "[ \"$(bash \"$1\")\" = 42 ] && echo 10 || echo 0" );
		assertTrue( new File( ProgrammingCompetition.dataPath + "grading/0.sh" ).exists() );
		assertFalse( new File( ProgrammingCompetition.dataPath + "grader.sh" ).exists() );
		assertTrue( new File( "notes.txt" ).exists() );
		
		String alice = login( "Alice", "pw" );
		// The fields are type;name;problem;score, so the ';' in the problem text comes back as %3B
		// and the newline as <br>, which keeps the fields separable.
		assertEquals( "USER;Alice;Print 42%3B<br>nothing else;0", post( ADDR, "session", alice, "query", "data" ) );
		// A file name that climbs out of the data folder is refused.
		assertEquals( "-1", post( ADDR, "session", alice, "query", "grade", "file", "../outside.sh" ) );
		assertEquals( "10", post( ADDR, "session", alice, "query", "grade", "file", upload( "solution.sh", "echo 42" ) ) );
		// The submission is not left behind in the programs folder after grading.
		assertFalse( new File( ProgrammingCompetition.dataPath + "programs/solution.sh" ).exists() );
		// Once her only problem is solved, Alice gets a message in place of a problem, and a
		// further submission is refused.
		assertEquals( "USER;Alice;You've solved all available problems!;10", post( ADDR, "session", alice, "query", "data" ) );
		assertEquals( "-1", post( ADDR, "session", alice, "query", "grade", "file", upload( "again.sh", "echo 42" ) ) );
		
		// The scores query is answered without any session.
		assertTrue( post( ADDR, "query", "scores" ).startsWith( "Alice: 10" ) );
	}
	
	@Test
	void gradingPastTheTimeLimitScoresZero() throws IOException {
		// The grader would print 5 only after 20 seconds, so a reply of 0 well under 19 seconds
		// shows that the time limit stopped it.
		postProblem( "Wait", "sleep 20; echo 5" );
		String alice = login( "Alice", "pw" );
		long start = System.currentTimeMillis();
		assertEquals( "0", post( ADDR, "session", alice, "query", "grade", "file", upload( "slow.sh", "" ) ) );
		assertTrue( System.currentTimeMillis() - start < 19000 );
	}
	
	@Test
	void judgeResetsTheCompetition() throws IOException {
		postProblem( "Print 42", "echo 3" );
		String alice = login( "Alice", "pw" );
		assertEquals( "3", post( ADDR, "session", alice, "query", "grade", "file", upload( "solution.sh", "echo 42" ) ) );
		// A plain user's reset request gets an empty reply and changes nothing.
		assertEquals( "", post( ADDR, "session", alice, "query", "reset" ) );
		
		String judge = login( "Judge", "secret" );
		// The judge's reset clears the problem list and the graders folder and sets scores back to
		// 0.
		assertEquals( "success", post( ADDR, "session", judge, "query", "reset" ) );
		assertTrue( ProgrammingCompetition.problems.isEmpty() );
		assertEquals( 0, new File( ProgrammingCompetition.dataPath + "grading" ).listFiles().length );
		assertTrue( post( ADDR, "query", "scores" ).startsWith( "Alice: 0" ) );
	}
	
	@Test
	void logoutEndsTheSession() throws IOException {
		String alice = login( "Alice", "pw" );
		// The logout reply is "-1", and the same session is refused afterwards.
		assertEquals( "-1", post( ADDR, "session", alice, "query", "logout" ) );
		assertEquals( "-1", post( ADDR, "session", alice, "query", "data" ) );
	}
	
}
