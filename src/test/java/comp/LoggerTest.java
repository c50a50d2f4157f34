/*
 * Checks that when main cannot open today's log file, because a folder stands in its place, it
 * exits and leaves users.db byte for byte as it was.
 */
package comp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class LoggerTest {
	
	@Test
	void startThatCannotOpenTheLogFileExitsAndKeepsTheUsers() throws Exception {
		String folder = ProgrammingCompetitionTest.dataFolder();
		ProgrammingCompetition.dataPath = folder;
		ProgrammingCompetition.users = new HashMap<>();
		ProgrammingCompetition.users.put( "Judge", new UserData( "Judge", "secret" ) );
		UserData.Write();
		ProgrammingCompetition.users = null;
		byte[] saved = Files.readAllBytes( Path.of( folder + "users.db" ) );
		// a folder in the place of today's log file
		File log = new File( folder + "logs/" + LocalDate.now() + ".txt" );
		// Any existing log file is removed first, since mkdirs does nothing where a file already
		// exists.
		log.delete();
		log.mkdirs();
		try {
			ProgrammingCompetitionTest.runMain( "exit\n" );
		} finally {
			// Removing the folder in finally lets later runs of main open the log again.
			log.delete();
		}
		
		assertArrayEquals( saved, Files.readAllBytes( Path.of( folder + "users.db" ) ) );
	}
	
}
