/*
 * Checks that UserData.Write and Read round-trip the users, with their type, password, score and
 * current question, together with the problem list. It also checks that main does not overwrite a
 * users.db it cannot read.
 */
package comp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import comp.UserData.UserType;

public class UserDataTest {
	
	@TempDir
	File folder;
	
	@Test
	void usersAndProblemsComeBackAfterWrite() {
		// The temporary folder keeps this test's users.db away from the one main uses.
		ProgrammingCompetition.dataPath = folder.getAbsolutePath() + File.separator;
		ProgrammingCompetition.users = new HashMap<>();
		ProgrammingCompetition.users.put( "Judge", new UserData( "Judge", "secret" ) );
		ProgrammingCompetition.users.get( "Judge" ).setUserType( UserType.JUDGE );
		ProgrammingCompetition.users.put( "Alice", new UserData( "Alice", "pw" ) );
		ProgrammingCompetition.users.get( "Alice" ).setScore( 7 );
		// nextQuestion moves Alice from the first problem to the second, so after reloading, her
		// question is "Sort a list".
		ProgrammingCompetition.users.get( "Alice" ).nextQuestion();
		ProgrammingCompetition.problems = new ArrayList<>( List.of( "Add two numbers", "Sort a list" ) );
		UserData.Write();
		
		// Empty collections ensure every checked value comes from the file.
		ProgrammingCompetition.users = new HashMap<>();
		ProgrammingCompetition.problems = new ArrayList<>();
		UserData.Read();
		
		assertEquals( List.of( "Add two numbers", "Sort a list" ), ProgrammingCompetition.problems );
		assertEquals( UserType.JUDGE, ProgrammingCompetition.users.get( "Judge" ).getUserType() );
		assertEquals( "secret", ProgrammingCompetition.users.get( "Judge" ).getPassword() );
		assertEquals( 7, ProgrammingCompetition.users.get( "Alice" ).getScore() );
		assertEquals( "Sort a list", ProgrammingCompetition.users.get( "Alice" ).getQuestion() );
	}
	
	@Test
	void startRefusesAnUnreadableUsersFileAndKeepsIt() throws Exception {
		Path file = Path.of( ProgrammingCompetitionTest.dataFolder() + "users.db" );
		// This text is not in the format that Read expects.
		Files.writeString( file, "not a user file" );
		
		ProgrammingCompetitionTest.runMain( "secret\nsecret\nexit\n" );
		
		// The file must still hold its old text after main has started and exited.
		assertEquals( "not a user file", Files.readString( file ) );
	}
	
}
