/*
 * Holds one account's credentials, score, progress through the shared problem list, role and last
 * session and address. The static Read and Write methods persist the whole users map followed by
 * the problems list to users.db as Base64 text of Java serialization. Extending
 * ProgrammingCompetition gives direct access to its static dataPath, users and problems, so
 * dataPath must be set before Read or Write runs.
 */
package comp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class UserData extends ProgrammingCompetition implements Serializable{

	/**
	 * Stored accounts are deserialized against this value, so changing it or the fields makes an
	 * existing users.db unreadable.
	 */
	private static final long serialVersionUID = -8573204405258991808L;
	
	private String password;
	private String username;
	private Integer score;
	private Integer question;
	private UserType type;
	private String lastSession;
	private String lastAddress;
	
	protected enum UserType{
		JUDGE("JUDGE"),
		USER("USER");
		
		private String name;
		
		UserType(String name){
			this.name = name;
		}
		
		public String toString(){
			return this.name;
		}
	}
	
	protected UserData(String username, String password){
		this.password = password;
		this.username = username;
		score = 0;
		question = 0;
		type = UserType.USER;
		lastSession = null;
		lastAddress = null;
	}
	
	protected String getPassword(){
		return password;
	}
	protected String getUsername(){
		return username;
	}
	protected String getLastSession(){
		return lastSession;
	}
	protected String getLastAddress(){
		return lastAddress;
	}
	protected Integer getScore(){
		return score;
	}
	protected int getQuestionNumber(){
		return question;
	}
	/**
	 * The question index runs from 0 up to problems.size(); at the end it returns "-1" instead of
	 * a problem, e.g. with 3 problems, index 3 gives "-1".
	 */
	protected String getQuestion(){
		if(question == problems.size()){
			return "-1";
		}
		return problems.get(question);
	}
	protected UserType getUserType(){
		return type;
	}
	
	protected void setPassword(String newPassword){
		password = newPassword;
	}
	protected void setSession(String session){
		lastSession = session;
	}
	protected void setAddress(String address){
		lastAddress = address;
	}
	protected void setScore(Integer score){
		this.score = score;
	}
	protected void nextQuestion(){
		this.question++;
	}
	protected void resetQuestion(){
		this.question = 0;
	}
	protected void setUserType(UserType type){
		this.type = type;
	}
	
	/**
	 * A missing file is first created from the current collections, so a first run reads back
	 * empty data; objects are read in the order Write stores them, and any failure returns false,
	 * which makes main stop.
	 */
	protected static boolean Read(){
		Path userPath = Paths.get(dataPath + "users.db");
		try{
			if(!Files.exists(userPath)){
				Write();
			}
			FileInputStream fis = new FileInputStream(userPath.toString());
			int available = fis.available();
			byte array[] = new byte[available];
			for(int i = 0; i < available; i++){
				array[i] = (byte)fis.read();
			}
			ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.getDecoder().decode(array));
			ObjectInputStream ois = new ObjectInputStream(byteStream);
			users = (Map<String, UserData>)ois.readObject();
			problems = (List<String>)ois.readObject();
			ois.close();
			byteStream.close();
			fis.close();
		}catch(Exception e){
			System.out.println("Failed to read user data.");
			return false;
		}
		return true;
	}
	/**
	 * Data is encoded fully in memory and written to users.db.tmp, and only then replaces
	 * users.db, so a failure before the move leaves the previous file in place; errors are
	 * printed, not thrown.
	 */
	protected static void Write(){
		Path userPath = Paths.get(dataPath + "users.db");
		Path tempPath = Paths.get(dataPath + "users.db.tmp");
		try{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(byteStream);
			oos.writeObject(users);
			oos.writeObject(problems);
			oos.close();
			byteStream.close();
			FileOutputStream fos = new FileOutputStream(tempPath.toString());
			fos.write(Base64.getEncoder().encode(byteStream.toByteArray()));
			fos.close();
			if(Files.exists(userPath)){
				Files.delete(userPath);
			}
			Files.move(tempPath, userPath);
		}catch(Exception e){
			System.out.println("Failed to write user data.");
			return;
		}
	}
}
