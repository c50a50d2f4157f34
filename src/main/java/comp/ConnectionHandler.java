/*
 * Serves the competition's HTTP endpoint. handle reads the whole form-encoded body, splits it on
 * '&', and picks a branch from the second field: a username login that creates or reuses a
 * session, a session-authenticated query, or an unauthenticated scores query. A session ID is
 * stored as a string key in the shared sessions map and also recorded on the UserData together
 * with the client address, and a session request passes only when both match. Grading moves an
 * uploaded file from the data folder into programs/, runs a bash grading script against the grader
 * that getGrader finds in grading/ by question number, and adds the parsed score. Judges upload
 * graders, which are renamed to the index of their problem so that getGrader can match them later.
 */
package comp;

import static comp.ProgrammingCompetition.dataPath;
import static comp.ProgrammingCompetition.logger;
import static comp.ProgrammingCompetition.problems;
import static comp.ProgrammingCompetition.sessions;
import static comp.ProgrammingCompetition.users;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import comp.Logger.LogLevel;
import comp.UserData.UserType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Holds no fields; all state it reads and changes lives in the static fields imported from
 * ProgrammingCompetition.
 */
public class ConnectionHandler implements HttpHandler {
	
	/**
	 * Generates a new session ID that is not currently in use
	 * @return The new session ID
	 */
	private long generateSession() {
		
		Random rand = new SecureRandom();
		long sess = rand.nextLong();
		
		// A new value is drawn again when it is -1, which is the failure response to clients, when
		// it is already a live session, or when it lies within ±10,000,000.
		if( sess == -1 || sessions.containsKey( Long.toString( sess ) ) || ( sess <= 10000000 && sess >= -10000000 ) )
			return generateSession();
		else
			return sess;
		
	}
	
	/**
	 * Checks whether the given name refers to a file directly inside the data folder
	 * @param name The file name relative to the data folder
	 * @return <code>true</code> if the file lies directly inside the data folder, <code>false</code> otherwise
	 */
	private boolean isDataFile( String name ) {
		try {
			// Appending "." and canonicalising resolves to the data folder itself, giving a path
			// that can be compared with the target's parent.
			File base = new File( dataPath + "." ).getCanonicalFile();
			File target = new File( dataPath + name ).getCanonicalFile();
			// The target's parent must be the data folder: "a.java" passes, while "grading/1.sh"
			// (parent grading) and "../x" (parent outside) fail. An IOException counts as not
			// allowed.
			return base.equals( target.getParentFile() );
		} catch( IOException e ) {
			return false;
		}
	}
	
	/**
	 * Deletes every file in the data folder except .jar and .db files
	 */
	private void cleanupDir() {
		
		File folder = new File( dataPath );
		File[] files = folder.listFiles();
		
		for ( int i = 0; i < files.length; i++ ) {
			if( files[i].isDirectory() ) {
				// ignore subdirectories
			} else {
				
				String f = files[i].getName();
	            try {
	            	// The regex splits only at the last dot, so "a.tar.gz" gives type "gz"; a name
	            	// with no dot gives one element, end[1] throws, type stays "", and that file
	            	// is deleted.
	            	String[] end = f.split("\\.(?=[^\\.]+$)");
	            	String type = "";
	            	try {
	            		type = end[1];
	            	} catch( Exception e ) {
	            		// ignore
	            	}
	            	// Only the exact lower-case extensions jar and db are kept, so "X.JAR" is
	            	// deleted.
	            	if( !( type.equals( "jar" ) || type.equals( "db" ) ) )
	            		files[i].delete();
	            } catch( Exception e ) {
	            	e.printStackTrace();
	            }
            	
			}
		}
		
	}
	
	/**
	 * Retrieves the path of the corresponding grader script by question number
	 * @param number The question number to check against
	 * @return The path of the grader script if one exists, null otherwise
	 */
	private String getGrader( int number ) {
		
		File folder = new File( ProgrammingCompetition.dataPath + "grading" );
		File[] files = folder.listFiles();
		
		for ( int i = 0; i < files.length; i++ ) {
			if( files[i].isDirectory() ) {
				// ignore subdirectories
			} else {
				
				String f = files[i].getName();
	            try {
	            	// Splitting at the last dot means "3.sh" and a plain "3" both give name[0] "3"
	            	// and match question 3.
	            	String[] name = f.split("\\.(?=[^\\.]+$)");
	            	if( !name[0].equals( Integer.toString( number ) ) ) {
	            		continue;
	            	}
	            	// The first matching file in listFiles order is returned.
	            	return files[i].getAbsolutePath();
	            } catch( Exception e ) {
	            	e.printStackTrace();
	            }
            	
			}
		}
		
		return null;
		
	}
	
	/**
	 * Handles HTTP requests and performs the appropriate actions.
	 * @param t The HTTP exchange
	 */
	@Override
	public void handle( HttpExchange t ) throws IOException {
	   InputStream inputStream = t.getRequestBody();
	   BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, "UTF-8" ) );
	   StringBuilder request = new StringBuilder();
	    
	   String inputStr;
	   // readLine drops line terminators, so multi-line bodies are joined with nothing between the
	   // lines.
	   while( ( inputStr = reader.readLine() ) != null ) {
		   request.append( inputStr );
	   }
	   reader.close();
	   inputStream.close();
	   
	   String[] credentials = request.toString().split( "&" );
	   for( int i = 0; i < credentials.length; i++ ) { 
		   // %0A is replaced before decoding so that encoded newlines arrive as <br>.
		   credentials[i] = credentials[i].replaceAll( "%0A", "<br>" );
		   credentials[i] = URLDecoder.decode( credentials[i], "UTF-8" );
		   // Semicolons are re-encoded after decoding because ';' separates the fields of the data
		   // response.
		   credentials[i] = credentials[i].replaceAll( ";", "%3B" );
		   // Splitting on '&' happens first, so "&backtick" can only appear here if it was sent
		   // percent-encoded as %26backtick.
		   credentials[i] = credentials[i].replaceAll( "&backtick", "`" );
		}
	   
	   String response;
	   
	   // A body with fewer than two fields is logged as SEVERE and answered with an empty
	   // response.
	   if( credentials.length > 1 ) {
		   
		   // The first field is expected as "0=addr=<address>"; the client-supplied address is
		   // later compared against the one stored on the session.
		   String addr = credentials[0].replaceAll( "0=addr=", "" );
		   
		   // contains rather than startsWith is used, so the first keyword found in the order
		   // username, session, query picks the branch.
		   if( credentials[1].contains( "username" ) ) {
			   logger.log( "Received connection from " + addr, LogLevel.INFO );
			   String uname = credentials[1].replaceAll( "username=", "" ).trim();
			   String psw = credentials[2].replaceAll( "password=", "" ).trim();

			   UserData retr = users.get( uname );
			   
			   // MessageDigest.isEqual compares the stored and submitted password bytes without
			   // stopping at the first difference; an unknown user and a wrong password both yield
			   // -1.
			   if( retr != null && MessageDigest.isEqual( retr.getPassword().getBytes( "UTF-8" ), psw.getBytes( "UTF-8" ) ) ) {
				   
				   // A login from the same address while the old session is still live returns
				   // that same ID instead of creating a new one.
				   if( sessions.containsKey( retr.getLastSession() ) && retr.getLastAddress().equals( addr ) ) {
					   
					   response = retr.getLastSession();
					   
				   } else {
					   
					   // The previous ID is removed before the new one is stored, so the map keeps
					   // no entry for the user's earlier session.
					   long sess = generateSession();
					   response = Long.toString( sess );
					   if( retr.getLastSession() != null )
						   sessions.remove( retr.getLastSession() );
					   retr.setSession( response );
					   retr.setAddress( addr );
					   sessions.put( response, retr );
					   logger.log("User " + uname + " logged in from " + addr, LogLevel.INFO );
					   
				   }
				   
			   } else {
				   
				   response = "-1";
				   logger.log("Failed login attempt from " + addr, LogLevel.WARN );
				   
			   }
			   
		   } else if( credentials[1].contains( "session" ) ) {
			   
			   String sess = credentials[1].replaceAll( "session=", "" );
			   
			   UserData retr = sessions.get( sess );
			   
			   // Authentication requires a known session, the same address as at login, and a
			   // query field in third position.
			   if( retr == null || retr.getLastAddress().equals( addr ) == false || !credentials[2].contains( "query" ) ) {
				   logger.log("Session failed to authenticate.", LogLevel.WARN );
				   response = "-1";
			   } else {
				   String query = credentials[2].replaceAll( "query=", "" );
				   response = "";
				   
				   if( query.equals( "data" ) ) {
					   
					   String question = retr.getQuestion();
					   
					   logger.log("Sending competition data to user '" + retr.getUsername() + "'...", LogLevel.INFO );
					   
					   // Builds "TYPE;username;question;score", for example "USER;name;text;30"; a
					   // question of "-1" is replaced by the all-solved message.
					   response = retr.getUserType().toString() + ";" + retr.getUsername() + ";" + ( question.equals( "-1" ) ? "You've solved all available problems!" : question ) + ";" + retr.getScore();
					   
				   } else if( query.equals( "register" ) ) {
					   
					   // Only a judge sending exactly five fields can register users; any other
					   // request leaves the response empty.
					   if( credentials.length == 5 && retr.getUserType() == UserType.JUDGE ) {
						   
						   String username = credentials[3].replaceAll( "username=", "" ).trim();
						   String password = credentials[4].replaceAll( "password=", "" ).trim();
						   
						   if( users.containsKey( username ) ) {
							   
							   response = "-1";
							   
						   } else if( username.equals( "" ) || password.equals( "" ) ) {
							   
							   response = "-1";
							   
						   } else {
						   
							   users.put( username, new UserData( username, password ) );
							   logger.log( "Judge '" + retr.getUsername() + "' successfully registered new user '" + username + "'", LogLevel.INFO );
							   
							   response = "1";
						   
						   }
 
					   }
					   
				   } else if( query.equals( "grade" ) ) {
					   
					   // The grader is looked up by the user's current question number before the
					   // upload is moved.
					   String grader = getGrader( retr.getQuestionNumber() );
					   
					   String file = credentials[3].replaceAll( "file=", "" );
					   // isDataFile limits the uploaded name to a file lying directly in the data
					   // folder before it is moved or executed.
					   boolean validFile = isDataFile( file );
					   
					   try {
						   if( validFile )
							   new File( dataPath + file ).renameTo( new File( dataPath + "programs/" + file ) );
					   } catch( Exception e ) {
						   e.printStackTrace();
					   }
					   
					   if( grader == null || !validFile ) {
						   
						   response = "-1";
						   
					   } else {
						   
						   logger.log( "User " + retr.getUsername() + " uploaded their solution.", LogLevel.INFO );
						   
						   logger.log( "Beginning grading for program " + file + "...", LogLevel.INFO );
						   
						   String command = "gradingBash.sh";
						   String program = new File( dataPath + "programs/" + file ).getAbsolutePath();
						   
						   logger.log( "Running command '/bin/bash " + command + " " + program + " " + grader + "'", LogLevel.INFO );
						   
						   try {
							   // Runs gradingBash.sh with the absolute program path and the grader
							   // path as its two arguments.
							   ProcessBuilder pb = new ProcessBuilder( "/bin/bash", command, program, grader );
							   // The working directory is scripting/, so the relative script name
							   // resolves there.
							   pb.directory( new File( dataPath + "scripting" ).getAbsoluteFile() );
							   Process process = pb.start();
							   InputStream stream = process.getInputStream();
							   BufferedReader r = new BufferedReader( new InputStreamReader( stream ) );
							   String outputStr;
							   StringBuilder output = new StringBuilder();
							   try {
								   // After 15 seconds the child processes and then the process
								   // itself are killed, and "0" is recorded so that the score is 0
								   // and reading the output is skipped.
								   if( !process.waitFor( 15, TimeUnit.SECONDS ) ) {
									   process.descendants().forEach( ProcessHandle::destroyForcibly );
									   process.destroyForcibly();
									   output.append( "0" );
								   }
							   } catch (InterruptedException e) {
								   e.printStackTrace();
							   }
							   if( output.length() == 0 )
								   while( ( outputStr = r.readLine() ) != null ) {
									   output.append( outputStr );
									}
							   stream.close();
							   r.close();
							   
							   int score;
							   
							   try {
								   // Non-numeric or empty output becomes -1.
								   score = Integer.parseInt( output.toString() );
							   } catch( NumberFormatException e ) {
								   score = -1;
							   }
							   
							   response = Integer.toString( score );
							   // A score of -1 adds nothing but still advances the question; a
							   // total of 20 with a result of 5 becomes 25.
							   retr.setScore( retr.getScore() + ( score == -1 ? 0 : score ) );
							   retr.nextQuestion();
							   
							   logger.log( "Program " + file + " received a grade of " + score + ".", LogLevel.INFO );
						   } catch( Exception e ) {
							   e.printStackTrace();
							   response = "-1";
						   }
						   
					   }
					   
					   // The moved copy is deleted whether or not grading succeeded.
					   if( validFile )
						   new File( dataPath + "programs/" + file ).delete();
					   
				   } else if( query.equals( "logout" ) ) {
					   
					   logger.log( "User " + retr.getUsername() + " logged out.", LogLevel.INFO );
					   
					   // Clearing the address and session on the user means a stale ID no longer
					   // authenticates even if it is resent.
					   retr.setAddress( null );
					   retr.setSession( null );
					   sessions.remove( sess );
					   
					   response = "-1";
					   
				   } else if( query.equals( "judge" ) ) {
					   
					   if( credentials.length == 5 && retr.getUserType() == UserType.JUDGE ) {
						   
						   logger.log( "User " + retr.getUsername() + " uploaded a new problem.", LogLevel.INFO );
						   
						   String problem = credentials[3].replaceFirst( "problem=", "" );
						   // n is the count before the add, so it equals the new problem's index:
						   // with two problems, "sol.sh" becomes "2.sh", which getGrader(2) finds.
						   int n = problems.size();
						   problems.add( problem );
						   
						   String file = credentials[4].replaceAll( "file=", "" );
						   
						   try {
						    	String[] end = file.split("\\.(?=[^\\.]+$)");
						    	String type = "";
						    	try {
						    		type = end[1];
						    	} catch( Exception e ) {
						    		// ignore
						    	}
						    	String newName = n + "." + type;
						    	if( isDataFile( file ) )
						    		new File( dataPath  + file ).renameTo( new File( dataPath + "grading/" + newName ) );
						   } catch( Exception e ) {
								e.printStackTrace();
						   }
						   
						   // Runs after the grader has been moved, so it clears only leftover
						   // uploads, keeping .jar and .db files.
						   cleanupDir();
						   response = "success";
						   
					   } else {
						   
						   // An invalid judging request leaves the response empty.
						   logger.log( "Received invalid judging request: " + request.toString(), LogLevel.WARN );
						   
					   }
					   
				   } else if( query.equals( "reset" ) && retr.getUserType() == UserType.JUDGE ) {
					   
					   File folder = new File( ProgrammingCompetition.dataPath + "grading" );
						File[] files = folder.listFiles();
						for ( int i = 0; i < files.length; i++ )
							files[i].delete();
						File folder2 = new File( ProgrammingCompetition.dataPath + "programs" );
						File[] files2 = folder2.listFiles();
						for ( int i = 0; i < files2.length; i++ )
							files2[i].delete();
						
						cleanupDir();
						
						// Every user goes back to the first question with a score of zero,
						// matching the cleared problem list.
						for( UserData u : users.values() ) {
							u.resetQuestion();
							u.setScore( 0 );
						}
						problems.clear();
						
						logger.log( "User " + retr.getUsername() + " reset all problems.", LogLevel.INFO );
						
						response = "success";
						
				   }
				   
			   }
			   
		   } else if( credentials[1].contains( "query" ) ) {
			   
			    String query = credentials[1].replaceAll( "query=", "" );
			    response = "";
			    
			    List<UserData> userList = new ArrayList<>();
			    userList.addAll( users.values() );
			    // Sorts by score from highest to lowest by subtracting the left score from the
			    // right.
			    userList.sort( ( left, right ) -> right.getScore() - left.getScore() );
			   
				if( query.equals( "scores" ) ) {
					
					for( int i = 0; i < userList.size(); i++ ) {
						UserData u = userList.get( i );
						// Only USER accounts are listed, as "name: score" entries separated by
						// <br>.
						if( u.getUserType() == UserType.USER ) {
							response += u.getUsername() + ": " + u.getScore();
							if( i != userList.size() - 1 )
								response += "<br>";
						}
					}
					
				}
			   
		   } else {
			   // A second field with none of the keywords gets a text reply, and the raw body is
			   // logged.
			   response = "Invalid request!";
			   logger.log("Received invalid data from " + addr, LogLevel.WARN );
			   logger.log("Data: " + request.toString(), LogLevel.WARN );
		   }
	   
	   } else {
		   logger.log("Received invalid data!", LogLevel.SEVERE );
		   logger.log("Data: " + request.toString(), LogLevel.SEVERE );
		   response = "";
	   }
	   
	   try {
		   byte[] responseBytes = response.getBytes( "UTF-8" );
		   // Every outcome is sent with status 200; the length is the UTF-8 byte count, which can
		   // exceed the character count.
		   t.sendResponseHeaders( 200, responseBytes.length );
		   OutputStream os = t.getResponseBody();
		   os.write( responseBytes );
		   os.close();
	   } catch( Exception e) {
		   e.printStackTrace();
	   }
	}
	
}
