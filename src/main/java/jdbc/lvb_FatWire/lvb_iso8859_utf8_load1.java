/*
 * Loads the same generated messages into two databases, one reached through URL_ISO and one
 * through URL_UTF, while other threads read them back at the same time. main creates table
 * FatWire_T1 with two indexes in both databases, then starts three threads: one inserts 100 rows
 * through insert() and commits after each row; one rescans all rows so far after each three-second
 * pause through select(); one starts after three minutes and fetches rows 0 to 49 by MessageId.
 * The static counter tracking hands out row keys to the inserter and tells select() how far to
 * scan. read() rebuilds the expected Latin-1 bytes from msg_data and exits with status 1 on the
 * first mismatch; main exits with status 0 once the third reader and the inserter have finished.
 */
package jdbc.lvb_FatWire;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;
import jdbc.jdriver.Semaphore;

public class lvb_iso8859_utf8_load1 {
	/**
	 * Next row number to insert. insert() takes and increments it, and select() reads it as the
	 * upper bound of its scan, both between mySem.down() and mySem.up().
	 */
	static int tracking = 0;
	
	// create test input data
	final static String msg_data = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" + 
										  "cent:\ufffd#a-grave:\ufffd#O slash:\ufffd#u umlaut:\ufffd#" +
										  "divide:\ufffdy umlaut:\ufffd#n tilde:\ufffd#" +
										  "invert excl:\ufffd#micro:\ufffd#C cedilla:\ufffd" +
										  "abcdefghijklmnopqrstuvwxyz9876543210"
	;

	static Semaphore mySem = new Semaphore();
	static logWriter lw = new logWriter("lvb_iso8859_utf8_load1.out");

	public static void
	main(String [] argv)
	{
		try {
			// list[0] is the driver class and list[2] and list[3] are the credentials; the two
			// database URLs come from the URL_ISO and URL_UTF system properties instead.
			String[] list = Common.getList();
			String driver = list[0];
			String url_iso, url_utf;
			url_iso = System.getProperty("URL_ISO");
			url_utf = System.getProperty("URL_UTF");
			// Final copies so the anonymous Thread subclasses below can capture these values.
			final String url_iso_local = url_iso;
			final String url_utf_local = url_utf;
			String username = list[2];
			final String username_local = username;
			String password = list[3];
			final String password_local = password;

			// Loads the driver class so that it is registered with DriverManager before the first
			// getConnection call.
			Class.forName(driver);
			lw.logMessage("Startup parms: driver   = " + driver);
			lw.logMessage("Startup parms: url_iso  = " + url_iso);
			lw.logMessage("Startup parms: url_utf  = " + url_utf);
			lw.logMessage("Startup parms: username = " + username);
			lw.logMessage("Startup parms: password = ********");

			// getting connections to create the tables.
			lw.logMessage("About to get connection to ISO 8859-1 db");
			// These two connections only set up the schema and are closed before any worker thread
			// starts; each thread opens its own pair.
			Connection maincon_iso = DriverManager.getConnection(url_iso, username, password);
			maincon_iso.setAutoCommit(true);

		    lw.logMessage("About to get connection to UTF-8 db");
			Connection maincon_utf = DriverManager.getConnection(url_utf, username, password);
			maincon_utf.setAutoCommit(true);
			
			lw.logMessage("Creating statement for iso connection");
			Statement stmt_iso = maincon_iso.createStatement();
			lw.logMessage("Creating statement for utf connection");
			Statement stmt_utf = maincon_utf.createStatement();
			
			String s_table = 		
				"create table FatWire_T1 "
			  + "(MessageId varchar(24) not null primary key, "
			  + "Description varchar(16), "
			  + "Blob_byte_len integer, "
			  + "Persistent bit, "
			  + "Expiration timestamp, "
			  + "MessageBody lvarbinary(100000000))";

			String s_index1 = 		
				"create index FatWire_T1_x1 on FatWire_T1 (MessageId)";
			
			String s_index2 = 		
				"create index FatWire_T1_x2 on FatWire_T1 (blob_byte_len)";
			
			try {
				lw.logMessage("Attempting to drop table FatWire_T1 in both databases.");
				// If the ISO drop fails, the UTF drop is not attempted; the error is only logged,
				// so a first run with no tables still goes on to creation.
				stmt_iso.execute("drop table FatWire_T1");
				stmt_utf.execute("drop table FatWire_T1");
				lw.logMessage("Tables dropped.");

			} catch (SQLException e) {
				lw.logMessage("Error in table deletion");
			}
			
			// Any failure here, including a table left over in one database, ends the process with
			// status 1 before any thread starts.
			try {
				// create both tables
				stmt_iso.execute(s_table);
				stmt_iso.execute(s_index1);
				stmt_iso.execute(s_index2);
				System.out.println("Table created in iso db.");
				lw.logMessage("Table created in iso db.");
				
				stmt_utf.execute(s_table);
				stmt_utf.execute(s_index1);
				stmt_utf.execute(s_index2);			
				System.out.println("Table created in utf db.");
				lw.logMessage("Table created in utf db.");
				
			} catch (SQLException e) {
				System.out.println("Error in table creation");
				System.out.println("SQLState: " + e.getSQLState());
				System.out.println("Message:  " + e.getMessage());
				System.out.println("Vendor:   " + e.getErrorCode());
				lw.logMessage("Error in table creation");
				lw.close();
				System.exit(1);
			}
			
			maincon_iso.close();
			maincon_utf.close();

		
			// Experiment with table concurrency
			// here we create some threads
			// thread #1 will continuously insert rows
			// thread #2 will repeatedly read all rows inserted so far
			// thread #3 will read the rows by tracking number after a delay
			
			Thread insertThread = new Thread() {
				public void run() {
					PreparedStatement insert_stmt_iso;
					PreparedStatement insert_stmt_utf;
					try {
						Connection conB_iso = DriverManager.getConnection(url_iso_local, username_local, password_local);
						Connection conB_utf = DriverManager.getConnection(url_utf_local, username_local, password_local);
		
						lw.logMessage("Setting auto commit to false");
						// With auto commit off, a row becomes visible to readers on other
						// connections only at that database's commit below.
						conB_iso.setAutoCommit(false);
						conB_utf.setAutoCommit(false);
		
						String s_insert = "insert into FatWire_T1 values(?, ?, ?, ?, null, ?)";
						insert_stmt_iso = conB_iso.prepareStatement(s_insert);			
						insert_stmt_utf = conB_utf.prepareStatement(s_insert);			

						System.out.println("Thread 1 [insertThread()] running...");
						
						// loop with numbered inserts
						// commit after every row
						for (int i = 0; i < 100; i++) {

	    					System.out.println("[t#1] doing insert # " + i);
	    					
						 	// create "random" sized blob (row number squared * 31 + 11)
							int msg_size = (i*i*31) + 11;
	    					
    						// Row 2 gets 2*2*31+11 = 135 bytes and row 99 gets 303842. insert()
    						// takes its key from tracking, which matches i as long as this thread
    						// is its only caller.
    						insert(insert_stmt_iso, insert_stmt_utf, i, msg_size);

							// commit, since auto commit is off
							try {
								// ISO commits first, so for a short time a row can be visible in
								// the ISO table but not yet in the UTF table. A failed commit
								// exits the whole process.
								conB_iso.commit();
								conB_utf.commit();
							} catch (SQLException e) {
								System.out.println("Error in commit");
								System.out.println("SQLState: " + e.getSQLState());
								System.out.println("Message:  " + e.getMessage());
								System.out.println("Vendor:   " + e.getErrorCode());
								System.exit(1);
							}

	    				}
					} catch (SQLException e) {
						System.out.println("Error in insert thread");
						System.out.println("SQLState: " + e.getSQLState());
						System.out.println("Message:  " + e.getMessage());
						System.out.println("Vendor:   " + e.getErrorCode());
						System.exit(1);
					}
				}
			};
			insertThread.start();


			// This thread repeatedly reads all rows inserted so far from both databases.
			Thread readerThread = new Thread() {
				public void run() {
					PreparedStatement select_stmt_iso;
					PreparedStatement select_stmt_utf;

					try {
						System.out.println("Thread 2 [readerThread()] running...");
						Connection conA_iso = DriverManager.getConnection(url_iso_local, username_local, password_local);
						Connection conA_utf = DriverManager.getConnection(url_utf_local, username_local, password_local);

						String s_select = "select MessageBody, Blob_byte_len from FatWire_T1 where MessageId = ?";
						select_stmt_iso = conA_iso.prepareStatement(s_select);							
						select_stmt_utf = conA_utf.prepareStatement(s_select);							

		    			// wait a little so that the insert thread can start inserting
						for (int i = 0; i < 100; i++) {
							try {
								// The pause comes before each scan, so the first scan starts three
								// seconds after the thread begins and the 100 scans take at least
								// 300 seconds.
								Thread.sleep(3000);				
							} catch (InterruptedException ex) {
								// should never happen
							}			    				
							System.out.println("[t#2: do select(). track# =  " + tracking);
	    					// The flag passes through to read(): ISO rows are compared byte by
	    					// byte against msg_data, while UTF rows are only read.
	    					select(select_stmt_iso, true);
	    					select(select_stmt_utf, false);				
		    			}
					} catch (SQLException e) {
						System.out.println("Error in select thread");
						System.out.println("SQLState: " + e.getSQLState());
						System.out.println("Message:  " + e.getMessage());
						System.out.println("Vendor:   " + e.getErrorCode());
						System.exit(1);
					}
				}
			};
			System.out.println("starting readerThread()");
			readerThread.start();

			// this thread attempts to read previous data 
			// in row id order to verify that the data is correct
			Thread secondReader = new Thread() {
				public void run() {
		    			// wait until some data should be in db
					try {
						// The first lookup happens only after 180000 ms; a row not yet committed
						// by then returns no result and is not retried.
						Thread.sleep(180000);				
					} catch (InterruptedException ex) {
						// should never happen
					}
					
					System.out.println("Thread 3 [secondReader()] running...");
					
					try {
						Class.forName(driver);
						Connection conC_iso = DriverManager.getConnection(url_iso_local, username_local, password_local);
						Connection conC_utf = DriverManager.getConnection(url_utf_local, username_local, password_local);
						
						conC_iso.setAutoCommit(true);			
						conC_utf.setAutoCommit(true);			
			    			
						String s_select = "select MessageBody, Blob_byte_len from FatWire_T1 where MessageId = ?";
						PreparedStatement select_stmt_iso = conC_iso.prepareStatement(s_select);			
						PreparedStatement select_stmt_utf = conC_utf.prepareStatement(s_select);			

						for (int trackingNumber = 0; trackingNumber < 50; trackingNumber++) {
	    					String trackingString = 
	    						ConvertTrackingString(String.valueOf(trackingNumber));
	    					select_stmt_iso.setString(1, trackingString);
	    					select_stmt_utf.setString(1, trackingString);

    						System.out.println("[t#3: select iso track# " + trackingString);
    				    	
    						ResultSet rs_iso = select_stmt_iso.executeQuery();
	    					// MessageId is the primary key, so at most one row matches; the stored
	    					// Blob_byte_len sizes the buffer in read().
	    					while(rs_iso.next()) {
				    			System.out.println("Data found for iso record " + (trackingNumber+1));
	    					   	byte[] buf = rs_iso.getBytes(1);
	    						int msg_size = rs_iso.getInt(2);
	    						read(new ByteArrayInputStream(buf), trackingNumber, msg_size, true);
	    					}
	    					rs_iso.close();
	    					
	    					System.out.println("[t#3: select utf track# " + trackingString);
	    					ResultSet rs_utf = select_stmt_utf.executeQuery();
	    					while(rs_utf.next()) {	    					
				    			System.out.println("Data found for utf record " + (trackingNumber+1));
	    						byte[] buf = rs_utf.getBytes(1);
	    						int msg_size = rs_utf.getInt(2);
	    						read(new ByteArrayInputStream(buf), trackingNumber, msg_size, false);
	    					}
	    					rs_utf.close();
	    					
			    			// wait to slow this down a bit
			    			try {
								// Integer division gives no pause after rows 0 and 1, one second
								// after rows 2 and 3, and 24 seconds after row 49.
								Thread.sleep((trackingNumber/2)*1000);				
							} catch (InterruptedException ex) {
								// should never happen
							}
						}
					} catch (Exception e) {
						System.out.println("Error in thread creation");
						e.printStackTrace();
						System.exit(1);
					}
				}
			};
		
			System.out.println("starting secondReader()");
			secondReader.start();

			// wait for second reader thread to end
			while (secondReader.isAlive()) {
				System.out.println("[main: waiting for secondReader[t#3] thread");
				try {
					Thread.sleep(1000);				
				} catch (InterruptedException ie) {
					// should never happen
				}			    				
			}  
			
			// wait for insert thread
			while (insertThread.isAlive()) {
				System.out.println("[main: waiting for insertThread[t#1] thread");
				try {
					Thread.sleep(1000);				
				} catch (InterruptedException ie) {
					// should never happen
				}			    				
			}  
				
		} catch (Exception e) {
			System.out.println("Error in thread creation");
			lw.logMessage("Error in thread creation"); 
			e.printStackTrace();
			lw.close();
			System.exit(1);
		}
		
		lw.logMessage("Test complete");
		lw.close();
		System.exit(0);
	}

	
	/**
	 * Left-pads the decimal string with '0' to 24 characters, the width of MessageId: "42" becomes
	 * 22 zeros followed by "42". String.valueOf of an int has at most 11 characters, so the pad
	 * length never goes negative.
	 */
	static String ConvertTrackingString (String original_string)
	{
		final char [] zero_array_24 = 
			{'0', '0', '0', '0', '0', '0', '0', '0',
			'0', '0', '0', '0', '0', '0', '0', '0',
			'0', '0', '0', '0', '0', '0', '0', '0'
			};
		
		return ((new String(zero_array_24, 0, (24-original_string.length()))) + 
				original_string.substring(0, original_string.length())).substring(0, 24);
	}
	
	
	/**
	 * Builds one body of message_size bytes for the ISO database and its UTF-8 counterpart, then
	 * inserts both under the same key. Each position takes the msg_data character at (index +
	 * md_offset) mod 172, encoded once as ISO-8859-1 (one byte) and once as UTF-8 (one or more
	 * bytes). Any failure exits the process with status 1.
	 */
	public static void
	insert(PreparedStatement stmt_iso, PreparedStatement stmt_utf, int ins_count, int message_size)
	{
		String trackingString = null;
		try {
			int parm_MessageId = 1;
			int parm_Desc = 2;
			int parm_byte_len = 3;
			int parm_Persistent = 4;
			int parm_MessageBody = 5;

			// Takes the current value and increments it within the same mySem bracket that
			// select() uses to read it.
			mySem.down();
				trackingString = ConvertTrackingString(String.valueOf(tracking++));
			mySem.up();
			stmt_iso.setString(parm_MessageId, trackingString);
			stmt_iso.setString(parm_Desc, "SampleQ1");
			stmt_iso.setBoolean(parm_Persistent, true);
			stmt_utf.setString(parm_MessageId, trackingString);
			stmt_utf.setString(parm_Desc, "SampleQ1");
			stmt_utf.setBoolean(parm_Persistent, true);
			  
			// create two bytes arrays with the message contents...
			//   one with ISO 8859-1 characters
			//   one with the same set of ISO 8859-1 characters encoded with UTF-8
			

			System.out.println("starting message creation (size = " + message_size + " )");
			
			byte[] message_iso = new byte[message_size];
			// just in case each of the characters that was
			//   1 byte in the iso 8859-1 codeset requires 2 bytes in utf-8
			byte[] message_utf = new byte[(message_size*2)+50];
			
			// create strings in iso and utf-8 encoding for manipulation
			String Latin1_csname = "ISO-8859-1";
			String UTF8_csname = "UTF-8";			

			// With the 172-character msg_data this is 135 - 2*ins_count: row 0 starts at position
			// 135 and row 10 at 115. From row 68 on it is negative, and any position whose sum is
			// still negative is clamped to 0 below. read() must use the identical formula.
			int md_offset = ((msg_data.length()-1)-36) - (2 * ins_count);
						
			int ii;
			int ii_utf=0;
			for (ii = 0;
					ii < message_iso.length;
				) {
				
				// For row 0, ii=0 gives pos 135 and ii=1 gives 136, and once ii+135 reaches 172
				// the position wraps around to 0.
				int pos = ((ii+md_offset)%msg_data.length());
				if (pos<0)
					pos = 0;
				
				String s1 = msg_data.substring(pos, pos+1);			
				
				// A character with no ISO-8859-1 mapping becomes the charset's replacement byte
				// here, while UTF-8 encodes it in full, so the UTF body can be longer than the ISO
				// one.
				byte[] sb_iso = s1.getBytes(Latin1_csname);
				byte[] sb_utf = s1.getBytes(UTF8_csname);

				message_iso[ii++] = sb_iso[0];				
				for (int j = 0; j < sb_utf.length; j++)
					message_utf[ii_utf++] = sb_utf[j];				
			}

			// since utf-8 is a variable length encoding, the length
			//   of the utf-8 msg data array may be less than size extremes...
			int message_utf_len = ii_utf;

			// append row number for ease of tracking rows during experiment
			if (ins_count > 10) {
				// For rows above 10, the tag overwrites the last bytes of the ISO body in place,
				// so it stays at message_size. The same tag is appended after the UTF body, which
				// makes that body longer. read() leaves the last 50 bytes of such rows unchecked.
				String tag_line = " // row #" + ins_count ;

				for (ii = 0; ii < tag_line.length(); ii++) {				
					String s1 = tag_line.substring(ii, ii+1);
					byte[] sb_iso = s1.getBytes(Latin1_csname);
					// Places the tag's first character tag-length bytes from the end and its last
					// character in the final byte. For row 11 (3762 bytes, tag " // row #11" of 11
					// characters) the tag starts at offset 3751.
					message_iso[message_size-(tag_line.length()-ii)] = sb_iso[0];
					byte[] sb_utf = s1.getBytes(UTF8_csname);
					for (int j = 0; j < sb_utf.length; j++)
						message_utf[ii_utf++] = sb_utf[j];						
				}
				message_utf_len = ii_utf;
			}
			
			System.out.println("\nfinished message value creation\n");

			// setBinaryStream just assigns the already available stream to the statement
   			
			ByteArrayInputStream bytes_in_iso = new ByteArrayInputStream(message_iso);
			// reset() on a fresh stream returns to its start, so available() gives the full count:
			// message_size here and message_utf_len for UTF below. That count is both the stream
			// length and the Blob_byte_len that readers use to size their buffer.
			bytes_in_iso.reset();
			int length_iso = bytes_in_iso.available();

			stmt_iso.setBinaryStream(parm_MessageBody, bytes_in_iso, length_iso);
			stmt_iso.setInt(parm_byte_len, length_iso);  // store the byte length with the row
			
			// Execute the insert to the ISO 8859-1 database.
			stmt_iso.executeUpdate();
			
			lw.logMessage("Inserted row # " + ins_count + " with message size = " + length_iso + " into ISO 8859-1 database.");

			// Now insert into utf-8 database 
			ByteArrayInputStream bytes_in_utf = new ByteArrayInputStream(message_utf, 0, message_utf_len);
			bytes_in_utf.reset();
			int length_utf = bytes_in_utf.available();

			stmt_utf.setBinaryStream(parm_MessageBody, bytes_in_utf, length_utf);
			stmt_utf.setInt(parm_byte_len, length_utf);  // store the byte length with the row
			
			stmt_utf.executeUpdate();
			lw.logMessage("Inserted row # " + ins_count + " with message size = " + length_utf + " into UTF-8 database.");

			} catch (SQLException e) {
				System.out.println("Error in insert stmt exec");
				System.out.println("SQLState: " + e.getSQLState());
				System.out.println("Message:  " + e.getMessage());
				lw.logMessage("Error in insert stmt exec");
				lw.close();
				System.exit(1);			
			} catch (Exception e) {
				System.out.println("Error in insertion");
				lw.close();
				System.exit(1);			
			}
	}
	


	/**
	 * Scans keys from 0 up to the tracking value seen on entry, one query per key, and passes each
	 * body to read(). A key that was allocated but not yet committed returns no row and is
	 * skipped. An SQLException is printed and ends the scan, and the calling thread carries on;
	 * any other exception exits with status 1.
	 */
	public static void
	select(PreparedStatement stmt, boolean check_message_data )
	{
		int trackingNumber;
		int maxTracking;

		try {
			mySem.down();
			maxTracking = tracking;
			mySem.up();
			
			for (trackingNumber = 0; trackingNumber < maxTracking; trackingNumber++) {
				String trackingString = ConvertTrackingString(String.valueOf(trackingNumber));

				stmt.setString(1, trackingString);
				ResultSet rs = stmt.executeQuery();				
	
				while(rs.next()) {
			    	byte[] buf = rs.getBytes(1);
					int msg_size = rs.getInt(2);
					read(new ByteArrayInputStream(buf), trackingNumber, msg_size, check_message_data);
				}						
			}

		} catch (java.sql.SQLException qe) {
			System.out.println("Error in select execution in select() function");
			System.out.println("SQLState: " + qe.getSQLState());
			System.out.println("Message:  " + qe.getMessage());
			System.out.println("Vendor:   " + qe.getErrorCode());
			System.out.println("...continuing...");
		} catch (Exception e) {
			System.out.println("Error in selection");
			lw.close();
			System.exit(1);			
		}
	}


	/**
	 * Reads the stream into a buffer sized by the stored byte length. Only when check_message_data
	 * is true does it regenerate the expected bytes from msg_data, using the same offset formula
	 * as insert(), and compare them. A mismatch prints the offset and both values and ends the
	 * process with status 1.
	 */
	public static void
	read(InputStream is, int row_count, int message_size, boolean check_message_data)
	{

		BufferedInputStream s = new BufferedInputStream(is);
		byte[] b2 = null;
		int i;
		boolean badValFound = false;
		
		try {
			b2 = new byte[message_size];
			int count = 0;
			int offset = 0;
			while (count != -1) {
				count = s.read(b2);
				if (count == 0)
					break;
			}			


			if (!check_message_data) {
				return;
			}
			
			try {
					
					if (b2.length != message_size) {
						System.out.println("Invalid  length: " + b2.length);
						System.out.println("Expected length: " + message_size);
					}
					
					// mess with index so there really isn't message data of the same size
					int md_offset = ((msg_data.length()-1)-36) - (2 * row_count);
					int check_message_size = message_size;
					// Skips the last 50 bytes of rows above 10, which covers the " // row #" tag
					// that insert() wrote there.
					if (row_count > 10)
						check_message_size -= 50;
					
					// The loop stops at the first bad byte, so at most one mismatch is reported
					// per row.
					for (i = 0; i < check_message_size && false == badValFound; i++) {

						int pos = ((i+md_offset)%msg_data.length());

						// Mirrors the clamp in insert(): for rows from 68 on, positions whose sum
						// is negative expect the first character of msg_data.
						if (pos<0)
							pos = 0;

						byte bdata = msg_data.substring(pos, pos+1).getBytes("ISO-8859-1")[0];

						if (b2[i] != bdata) {
							badValFound = true;
							System.out.println("Invalid  value " + b2[i] + " found at offset " + i + " in row " + row_count + ".");
							System.out.println("Expected value = " + bdata + " [from position " + pos + "].");
						}
					}

				// The process exits on the first bad row, with status 1.
				if (badValFound) {
					lw.close();
					System.exit(1);
				}
			} catch (Exception e) {
				System.out.println("Error in writing file");
				e.printStackTrace();
				lw.close();
				System.exit(1);			
			}
		} catch (Exception e) {
			System.out.println("\n\nerror in read\n\n");
			lw.close();
			System.exit(1);
		}
	}
}
