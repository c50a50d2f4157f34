package comp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Allows for easy printing of messages and timestamps to the log file
 */
public class Logger {
	
	/** Log messages based on predefined levels */
	public enum LogLevel {
		INFO( "INFO" ),
		ERROR( "ERROR" ),
		WARN( "WARN" ),
		SEVERE( "SEVERE" );
		
		private String name;
		
		LogLevel( String name ) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
	}
	
	/** PrintStream used to write to the console */
	private PrintStream out;
	/** The current prompt being printed to the console */
	private String prompt;
	/** The directory where log files are stored */
	private File logDirectory;
	
	/** Simple time format to display the hour, minute, and second */
	private static final SimpleDateFormat hourFormat = new SimpleDateFormat( "HH:mm:ss" );
	/** Simple date format to display the year, month, and day */
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat( "yyyy-MM-dd" );
	
	/** 
	 * Returns a new {@link PrintStream} to the log file with the format of <code>[logDirectory]/[currentDate].txt</code>
	 * @return The log file for today's date, or a stream that drops what is printed to it if the log file can't be opened
	 */
	private PrintStream accessLogFile() {
		
		try {
			return new PrintStream( new FileOutputStream( logDirectory + "/" + dayFormat.format( Calendar.getInstance().getTime() ) + ".txt", true ) );
		} catch( Exception e ) {
			out.println( "Failed to access log file. Exiting." );
			ProgrammingCompetition.exit();
		}
		
		return new PrintStream( OutputStream.nullOutputStream() );
	}
	
	/**
	 * Constructs a new logger with the specified {@link PrintStream} to print
	 * to and a log directory to store log files
	 * @param stream The output stream to print to
	 * @param logDirectory The directory in which log files are stored
	 */
	public Logger( PrintStream stream, File logDirectory ) {
		out = stream;
		prompt = "> ";
		this.logDirectory = logDirectory;

		PrintStream log = accessLogFile();
		log.println( "[" + hourFormat.format( Calendar.getInstance().getTime() ) + " " + LogLevel.INFO.toString() + "] " + "Starting new session..." );
		log.close();
	}
	
	/**
	 * Logs the specified <code>message</code> to the console and to the log file
	 * @param message The message to log
	 * @param level The level of the message
	 */
	public void log( String message, LogLevel level ) {
		out.print( "\r" );

		String output = "[" + hourFormat.format( Calendar.getInstance().getTime() ) + " " + level.toString() + "] " + message;
		out.println( output );
		PrintStream log = accessLogFile();
		log.println( output );
		log.close();
		
		out.print( prompt );
	}
	
	/**
	 * Sets the prompt to the specified <code>prompt</code>
	 * @param prompt The new log prompt
	 */
	public void setPrompt( String prompt ) {
		this.prompt = prompt;
		out.print( "\r" );
		out.print( prompt );
	}
	
}
