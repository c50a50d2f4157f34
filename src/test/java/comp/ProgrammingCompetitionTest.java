/*
 * Runs main from end to end with scripted standard input, then checks that it lays out the data
 * folder, opens one log file, and saves users and problems on exit. It also holds the helpers that
 * the logger and user data tests use.
 */
package comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import comp.UserData.UserType;

public class ProgrammingCompetitionTest {
	
	/** The data folder of main, which keeps its data beside the classes as it keeps them beside the jar */
	static String dataFolder() throws Exception {
		// The data folder is the parent of the code source location, that is, the folder holding
		// the classes folder or the jar.
		return new File( ProgrammingCompetition.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getParent() + File.separator;
	}
	
	/** Runs main with the given lines typed on its standard input, which is no console */
	static void runMain( String typed ) {
		InputStream stdin = System.in;
		// In this test, main reads its input from a byte stream instead of a console.
		System.setIn( new ByteArrayInputStream( typed.getBytes() ) );
		try {
			ProgrammingCompetition.main( new String[0] );
		} finally {
			// The real standard input is restored even if main throws, so later tests are not left
			// reading the scripted text.
			System.setIn( stdin );
		}
	}
	
	@Test
	void startLaysOutTheDataFolderAndExitSavesUsers() throws Exception {
		String folder = dataFolder();
		ProgrammingCompetition.dataPath = folder;
		ProgrammingCompetition.users = new HashMap<>();
		ProgrammingCompetition.problems = new ArrayList<>( List.of( "Print 42" ) );
		// An empty user list with one problem gives main a known users.db to start from.
		UserData.Write();
		
		// In order: "secret" twice, after which Judge has that password; Bob registered with "pw"
		// typed twice; Bob promoted; then exit, which saves.
		runMain( "secret\nsecret\nusers register Bob\npw\npw\nusers promote Bob\nexit\n" );
		
		assertEquals( folder, ProgrammingCompetition.dataPath );
		for( String file : new String[] { "logs", "programs", "grading", "scripting/gradingBash.sh", "web/index.php", "web/home.php", "web/post.php", "web/scores.php" } )
			assertTrue( new File( folder + file ).exists(), file );
		assertEquals( 1, new File( folder + "logs" ).listFiles().length );
		
		// A fresh map ensures the checks below see only what Read loads from the file.
		ProgrammingCompetition.users = new HashMap<>();
		UserData.Read();
		assertEquals( "secret", ProgrammingCompetition.users.get( "Judge" ).getPassword() );
		assertEquals( UserType.JUDGE, ProgrammingCompetition.users.get( "Bob" ).getUserType() );
		assertEquals( "pw", ProgrammingCompetition.users.get( "Bob" ).getPassword() );
		assertEquals( List.of( "Print 42" ), ProgrammingCompetition.problems );
	}
	
}
