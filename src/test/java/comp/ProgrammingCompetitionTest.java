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
	
	@Test
	void startLaysOutTheDataFolderAndExitSavesUsers() throws Exception {
		// main keeps its data beside the classes, as it keeps them beside the jar
		String folder = new File( ProgrammingCompetition.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getParent() + File.separator;
		ProgrammingCompetition.dataPath = folder;
		ProgrammingCompetition.users = new HashMap<>();
		ProgrammingCompetition.users.put( "Judge", new UserData( "Judge", "secret" ) );
		ProgrammingCompetition.users.put( "Bob", new UserData( "Bob", "pw" ) );
		ProgrammingCompetition.problems = new ArrayList<>( List.of( "Print 42" ) );
		UserData.Write();
		
		InputStream stdin = System.in;
		System.setIn( new ByteArrayInputStream( "users promote Bob\nexit\n".getBytes() ) );
		try {
			ProgrammingCompetition.main( new String[0] );
		} finally {
			System.setIn( stdin );
		}
		
		assertEquals( folder, ProgrammingCompetition.dataPath );
		for( String file : new String[] { "logs", "programs", "grading", "scripting/gradingBash.sh", "web/index.php", "web/home.php", "web/post.php", "web/scores.php" } )
			assertTrue( new File( folder + file ).exists(), file );
		assertEquals( 1, new File( folder + "logs" ).listFiles().length );
		
		ProgrammingCompetition.users = new HashMap<>();
		UserData.Read();
		assertEquals( UserType.JUDGE, ProgrammingCompetition.users.get( "Bob" ).getUserType() );
		assertEquals( List.of( "Print 42" ), ProgrammingCompetition.problems );
	}
	
}
