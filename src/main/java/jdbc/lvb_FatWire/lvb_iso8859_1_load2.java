/*
 * Drops and recreates table FatWire_T2 with two indexes on one autocommit connection, then closes
 * that connection. It then starts a thread that opens its own connection with autocommit off and,
 * for each of ten listed files, inserts one row and commits it. Each insert reads a file as
 * ISO-8859-1 text, encodes it back to bytes with the same charset, and binds those bytes as the
 * body stream, storing the byte count beside them. The main thread polls once a second until the
 * insert thread ends. All log lines go to the shared static logWriter. Failures in table creation,
 * insertion or commit end the process with status 1.
 */
package jdbc.lvb_FatWire;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;
import jdbc.jdriver.Semaphore;

public class lvb_iso8859_1_load2 {
	/**
	 * Source of MessageId values, read and incremented in insert, so rows get keys 0, 1, 2 in
	 * insertion order.
	 */
	static int tracking=0;
	static Semaphore mySem= new Semaphore();
	/**
	 * Opened when the class loads, truncating any earlier output file.
	 */
	static logWriter lw = new logWriter("lvb_iso8859_1_load2.out");
	
	public static void main (String [] argv) {
	
	
		try {
		String[] list = Common.getList();
	 	// Common.getList is read positionally as driver class, URL, user and password.
	 	String driver = list[0], url = list[1], username = list[2], password = list[3];
		
	 	// connect to our database
		Class.forName(driver);
		
		lw.logMessage("About to get main connection");
		Connection maincon = DriverManager.getConnection(url, username, password);
		maincon.setAutoCommit(true);
		
		// drop and re-create the table
		lw.logMessage("Creating statement for connection A");
		Statement stmt = maincon.createStatement();
		String s_table = "create table FatWire_T2 (MessageId varchar(24) not null primary key, " +
				"Description varchar(64), " +
				"Blob_byte_len integer, " +
				"Persistent bit, " +
				"Expiration timestamp, " +
				"MessageBody lvarbinary(100000000))";
		
		String s_index1 = "create index FatWire_T2_x1 on FatWire_T2 (MessageId)";
		String s_index2 = "create index FatWire_T2_x2 on FatWire_T2 (Blob_byte_len)";
		
		// A failed drop is only logged, so a first run with no existing table still goes on to
		// create it.
		try {
			lw.logMessage("Attempting to drop table FatWire_T2");
			stmt.execute("drop table FatWire_T2");
			lw.logMessage("Table dropped");
		} catch ( SQLException e ) {
			lw.logMessage("Error in table deletion");
		} 
		
		try {
			stmt.execute(s_table);
			stmt.execute(s_index1);
			stmt.execute(s_index2);
			
			System.out.println("Table created");
			lw.logMessage("Table created");
		} catch ( SQLException e ) {
			System.out.println("Error in table creation");
			// print SQL exception information
			 System.out.println("SQLState: " + e.getSQLState());
			 System.out.println("Message:  " + e.getMessage());
			 System.out.println("Vendor:   " + e.getErrorCode());
			 lw.logMessage("Error in table creation");
			 lw.close();
			 System.exit(1);
		} 
		
		// The main connection is closed here because the insert thread opens its own connection.
		maincon.close();
		Thread insertThread = new Thread() {
			@Override
			public void run() {
				int i = 0;
				
				try {
					
					System.out.println("About to get connection B");
					Connection conB = DriverManager.getConnection(url, username, password);
					lw.logMessage("Setting auto commit to false");
					// With autocommit off, each row becomes durable only through the explicit
					// commit after its insert.
					conB.setAutoCommit(false);
					
					// The four placeholders before the body fill MessageId, Description,
					// Blob_byte_len and Persistent, and Expiration is always null.
					PreparedStatement insert_stmt = conB.prepareStatement ("insert into FatWire_T2 values (?, ?, ?, ?, null, ?)");
										
					
					// Relative names, so the files are looked up in the working directory.
					String[] blob_files = {
							"iso8859-val191.txt",
							"iso8859-val201.txt",
							"iso8859-val211.txt",
							"iso8859-val221.txt",
							"iso8859-val231.txt",
							"iso8859-val241.txt",
							"iso8859-val251.txt",
							
							"iso8859-short1.txt", 
							"iso8859-short2.txt", 
							"iso8859-short3.txt", 
					};
					
					// do the inserts
					
					System.out.println ("Thread 1 [insertThread()] running...");
					for(i=0; i < blob_files.length; i++){
						String fname = blob_files[i];
						System.out.println("[t#1] doing insert # " + i + " : " + fname);
						// The loop index is passed only for the log line.
						insert(insert_stmt, i, fname);
						try {
							conB.commit();
						} catch (SQLException e) {
							System.out.println("Error in commit");
							// print SQL exception information
							 System.out.println("SQLState: " + e.getSQLState());
							 System.out.println("Message:  " + e.getMessage());
							 System.out.println("Vendor:   " + e.getErrorCode());
							
							System.exit(1);
						}
					}
				} 
				catch (SQLException e) {
					System.out.println("Error in insert thread");
					// print SQL exception information
					 System.out.println("SQLState: " + e.getSQLState());
					 System.out.println("Message:  " + e.getMessage());
					 System.out.println("Vendor:   " + e.getErrorCode());
					
					System.exit(1);
				}
			}

		};
		
		
		System.out.println("Starting insert thread");
		insertThread.start();
		
		
		while(insertThread.isAlive()) {
			System.out.println("[main: waiting for insertThread[t#1] thread");
			try {
				// sleep is static, so this pauses the main thread, not insertThread.
				insertThread.sleep(1000);
			}
			catch (InterruptedException e) {}
			
			
		}
		} catch (Exception e) {
			System.out.println("Error in thread creation");
			lw.logMessage("Error in thread creation");
			e.printStackTrace();
			lw.close();
			System.exit(1);
		}
		// Reached only after the insert thread has ended without exiting the process.
		lw.logMessage("Test complete");
		lw.close();
		System.exit(0);
		
	}
	
	/**
	 * Left-pads the text with zeros to 24 characters to fit MessageId varchar(24); for example,
	 * "12" yields 22 zeros followed by "12".
	 */
	static String ConvertTrackingString(String original_string){
		char[] zero_array_24 = {'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0',
	                            '0','0','0','0','0','0','0'};
		
		// Takes 24 minus the input length zeros from the array and appends the input; the final
		// substring keeps the first 24 characters.
		return (new String(zero_array_24,0,24 - original_string.length()) + 
				 original_string.substring( 0, original_string.length())).substring( 0, 24);
		
	}
	
	
	public static void insert (PreparedStatement stmt, int ins_count, String fname) {
		String trackingString = null;
		
		
		
		try {
			
			int parm_MessageId = 1, parm_Desc = 2,
			    parm_byte_len = 3, parm_Persistent = 4,
			    parm_MessageBody = 5;
			
			// The counter's read and increment sit between down and up.
			mySem.down();
				trackingString = ConvertTrackingString(String.valueOf(tracking++));
			mySem.up();
			// Index 1 is the same column as parm_MessageId.
			stmt.setString(1, trackingString);
			
			stmt.setString(parm_Desc, fname);
			
			stmt.setBoolean (parm_Persistent, true);
			System.out.println("Starting message creation");
			
			
			File dataf = null;
			FileInputStream fis = null;
			long file_len = 0;
			String Latin1_csname = "ISO-8859-1";
			int rlen = 0;
			
			char[] fdata;
			try {
				dataf = new File(fname);
				
				// Length in bytes. ISO-8859-1 decodes each byte to exactly one char, so an array
				// of this size holds the whole file.
				file_len = dataf.length();
				System.out.println ("Insert File: " + fname + " is " + file_len + 
						            " bytes in length");
				fis = new FileInputStream(dataf);
				InputStreamReader in_rdr = new InputStreamReader(fis,Latin1_csname);
				
				
				// 1st - read the file into a character array
				fdata = new char[(int)file_len];
				
				// rlen is only printed; the String below is built from the entire array.
				rlen = in_rdr.read(fdata,0,(int) file_len);
				
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw ioe;
			}
			
			System.out.println("file data read into character array (#read = " + rlen + " )");
			
			// 2nd - convert the character data into String data
			//       using the String's constructor
			String sdata = new String(fdata);
			System.out.println ("character array copied to string S (S len = " +
					             sdata.length() + " )");
	
			// 3rd - later when we want to get the actual ISO-8859-1 (hopefully) character
			//       bytes, we use the String getBytes() method with the same character
			//       set name been that is from which the data originated
			byte[] message = sdata.getBytes(Latin1_csname);
			
			// The stream starts at position 0, so reset leaves it there and available returns the
			// full array length.
			ByteArrayInputStream bytes_in = new ByteArrayInputStream(message);
			bytes_in.reset();
			int blen = bytes_in.available();
				
	
			
			// blen tells the driver how many bytes to read from the stream for the body column.
			stmt.setBinaryStream (parm_MessageBody, bytes_in, blen);
			
			System.out.println("binary stream set up.");
			
			// Stores the same byte count in Blob_byte_len so the row records its body size.
			stmt.setInt (parm_byte_len, blen);
			
			System.out.println("inserting row with blob value (blob len = " + blen + " )\n\n");
			stmt.executeUpdate();
			lw.logMessage("Inserted row # " + ins_count + " with message size = " + blen + " .");
		} catch ( Exception e ) {
			// Any exception here, including an IOException rethrown from the file read, closes the
			// log and ends the process.
			System.out.println("Error in insertion");
			lw.close();
			System.exit(1);
		}
	}

}
