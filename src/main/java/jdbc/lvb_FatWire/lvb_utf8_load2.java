/*
 * Loads ten Latin-1 text files into a freshly rebuilt FatWire_T2 table, storing each file
 * re-encoded as UTF-8 bytes in the MessageBody column. main reads the driver, URL and credentials
 * from Common.getList, then drops and recreates the table and its two indexes on an auto-commit
 * connection. It closes that connection and hands the loading to a worker thread with its own
 * connection. The worker calls insert once per file and commits after each row, while main polls
 * until the worker ends. insert draws a zero-padded 24-character MessageId from the shared
 * tracking counter, and any failure along the way ends the process with exit code 1.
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

public class lvb_utf8_load2
{

	/**
	 * Shared counter read and incremented inside insert between mySem.down and mySem.up; its value
	 * before the increment becomes the row's MessageId, so rows get 0, 1, 2 and so on in call
	 * order.
	 */
	static int tracking = 0;                             // Increasing Tracking Number
	static Semaphore mySem = new Semaphore();			 // Semaphore object
	static logWriter lw = new logWriter("lvb_utf8_load2.out");

	public static void main( String argv[] )
	{

	    try
		{
			// Common.getList is expected to return at least four entries, in the order driver
			// class, URL, user name, password.
			String[] list = Common.getList();

	    	String driver = list[0];
			String url = list[1];
			String username = list[2];
			String password = list[3];

			Class.forName (driver);

			final Connection maincon; 					// the Main connection object
			Statement stmt; 							// the Main statement object
			String s_table;    // the main table create String
			String s_index1;   // first index create String
			String s_index2;   // second index create String

			lw.logMessage("About to get main connection");
			maincon = DriverManager.getConnection (url, username, password);
			// Auto-commit makes each DDL statement below take effect at once, before the worker
			// thread's connection inserts into the table.
			maincon.setAutoCommit(true);
			lw.logMessage("Creating statement for connection A");

			stmt = maincon.createStatement ();

			s_table = "create table FatWire_T2 (MessageId varchar(24) not null primary key, Description varchar(64), Blob_byte_len integer, Persistent bit, Expiration timestamp, MessageBody lvarbinary(100000000))";
			s_index1 = "create index FatWire_T2_x1 on FatWire_T2 (MessageId)";
			s_index2 = "create index FatWire_T2_x2 on FatWire_T2 (Blob_byte_len)";


			// Dropping first lets the test rerun; on a first run the table is absent and the error
			// is only logged, so setup continues.
			try
			{
				lw.logMessage("Attempting to drop table FatWire_T2");
				stmt.execute ("drop table FatWire_T2");
				lw.logMessage("Table dropped");
			}
			catch ( SQLException e)
			{
				lw.logMessage("Error in table deletion");
			}

			try
			{
				stmt.execute (s_table);
				stmt.execute (s_index1);
				stmt.execute (s_index2);
				System.out.println("Table created");
				lw.logMessage("Table created");
			}
			catch ( SQLException e)
			{
				System.out.println("Error in table creation");
				System.out.println ("SQLState: " + e.getSQLState());
				System.out.println ("Message:  " + e.getMessage());
				System.out.println ("Vendor:   " + e.getErrorCode());
				lw.logMessage("Error in table creation");
				lw.close();
				System.exit(1);
			}
			// The setup connection is not used again; all inserts go through the worker's own
			// connection.
			maincon.close();

			Thread insertThread = new Thread() {
				public void run() {
					try
					{
						 System.out.println("About to get connection B");
						 Connection conB = DriverManager.getConnection (url, username, password);
						 lw.logMessage("Setting auto commit to false");
						 // With auto-commit off, each row becomes durable only at the commit after
						 // its insert, giving one transaction per file.
						 conB.setAutoCommit(false);
						 // Expiration is bound to SQL null in the statement text, so the five
						 // placeholders fill MessageId, Description, Blob_byte_len, Persistent and
						 // MessageBody.
						 PreparedStatement insert_stmt = conB.prepareStatement("insert into FatWire_T2 values (?, ?, ?, ?, null, ?)");

						 String[] blob_files = new String[10];
						 blob_files[0] = "iso8859-val191.txt";
						 blob_files[1] = "iso8859-val201.txt";
						 blob_files[2] = "iso8859-val211.txt";
						 blob_files[3] = "iso8859-val221.txt";
						 blob_files[4] = "iso8859-val231.txt";
						 blob_files[5] = "iso8859-val241.txt";
						 blob_files[6] = "iso8859-val251.txt";
						 blob_files[7] = "iso8859-short1.txt";
						 blob_files[8] = "iso8859-short2.txt";
						 blob_files[9] = "iso8859-short3.txt";

						 System.out.println("Thread 1 [insertThread()] running...");
						 for(int i=0; i< blob_files.length; i++)
						 {
							 String fname = blob_files[i];

							 System.out.println("[t#1] doing insert # " + i + " : " + fname);
							 insert(insert_stmt, i, fname);

							 // A failed commit stops the whole process rather than moving on to
							 // the next file.
							 try
							 {
								conB.commit();
							 }
							 catch ( SQLException e)
							 {
								 System.out.println("Error in commit");
								 System.out.println ("SQLState: " + e.getSQLState());
								 System.out.println ("Message:  " + e.getMessage());
								 System.out.println ("Vendor:   " + e.getErrorCode());
								 System.exit(1);
							 }
						  }

					 }
					 catch ( SQLException e)
					 {
						System.out.println("Error in insert thread");
						System.out.println ("SQLState: " + e.getSQLState());
						System.out.println ("Message:  " + e.getMessage());
						System.out.println ("Vendor:   " + e.getErrorCode());
						System.exit(1);
					 }
				}
			};
			System.out.println("Starting insert thread");
			insertThread.start();

			// Polls once a second instead of joining; an interrupt is swallowed and the loop just
			// checks again, so main waits until run returns.
			while (insertThread.isAlive())
			{
				System.out.println("[main: waiting for insertThread[t#1] thread");
				try { Thread.sleep(1000); } catch (InterruptedException e) { }
			}

		}

		catch (Exception e)
		{
			System.out.println("Error in thread creation");
			lw.logMessage("Error in thread creation");
			e.printStackTrace ();
			lw.close();
			System.exit(1);
		}

		// Reached only when the worker finished without calling System.exit itself.
		lw.logMessage("Test complete");
		lw.close();
		System.exit(0);
	}


	// Left-pad the tracking number with zeros to 24 characters
	static String ConvertTrackingString(String original_string)
	{
		// The zero count is 24 minus the input length, so the input must be at most 24 characters;
		// for "42" it takes 22 zeros and yields 22 zeros followed by 42, and the final substring
		// keeps the result at exactly 24 characters.
		char[] zero_array_24= {'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};
		return (new String (zero_array_24,0,24 - original_string.length()) + original_string.substring(0, original_string.length())).substring(0,24);
	}

	public static void insert(PreparedStatement stmt, int ins_count, String fname)
	{
		String trackingString = null;

		try
		{
			// Indices follow placeholder order in the insert text, not column order: index 5 is
			// the MessageBody column because Expiration has no placeholder.
			final int parm_MessageId  = 1;
			final int parm_Desc  = 2;
			final int parm_byte_len = 3;
			final int parm_Persistent = 4;
			final int parm_MessageBody = 5;

			// The read-and-increment of tracking sits between down and up so that one caller at a
			// time claims a number.
			mySem.down();
			trackingString = ConvertTrackingString(String.valueOf(tracking++));
			mySem.up();
			stmt.setString(parm_MessageId, trackingString);
			stmt.setString(parm_Desc, fname);
			stmt.setBoolean(parm_Persistent, true);

			System.out.println("Starting message creation");

			// Load the input stream with the input file.

			File dataf = null;
			FileInputStream fis = null;
			long file_len = 0;
			String Latin1_csname = "ISO-8859-1";
			String UTF8_csname   = "UTF-8";
			int rlen = 0;
			char [] fdata;
			try
			{
				dataf = new File(fname);
				file_len = dataf.length();
				System.out.println("Insert File: " + fname + " is " + file_len + " bytes in length");
				fis = new FileInputStream(dataf);
				// read the Latin1 file data into character-array using a InputStreamReader
				InputStreamReader in_rdr = new InputStreamReader(fis, Latin1_csname);
				// Latin-1 maps each byte to one char, so a buffer of file_len chars can hold the
				// whole file; a single read may return fewer chars than that, and rlen reports how
				// many it returned.
				fdata = new char[(int)file_len];
				rlen = in_rdr.read(fdata, 0, (int)file_len);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				throw(ioe);
			}

			System.out.println("file data read into character array (#read = " + rlen + " )");
			// convert file data character-array to string
			String sdata = new String(fdata);
			System.out.println("character array copied to string S (S len = " + sdata.length() + " )");

			// get the byte array representing UTF8 data from the string.
			byte[] message = sdata.getBytes(UTF8_csname);


			// Load the input stream with the message, using the byte-len as the len parm
			ByteArrayInputStream bytes_in = new ByteArrayInputStream(message);
			// A new ByteArrayInputStream already sits at position 0 with its mark there, so reset
			// leaves it unchanged and available then returns message.length, the UTF-8 byte count;
			// a 10-byte file with 3 bytes of value 128 or above encodes to 13 bytes.
			bytes_in.reset();
			int blen = bytes_in.available();

			// set the binary stream and length parm.
			stmt.setBinaryStream(parm_MessageBody, bytes_in, blen);
			System.out.println("binary stream set up.");

			// Blob_byte_len stores the same UTF-8 length passed to setBinaryStream, which can
			// exceed the file size printed earlier.
			stmt.setInt(parm_byte_len, blen);

			System.out.println("inserting row with blob value (blob len = " + blen + " )"+ "\n\n");
			stmt.executeUpdate();
			lw.logMessage("Inserted row # " + ins_count + " with message size = " + blen + " .");
		}
		catch (Exception e)
		{
			// Any failure in this row, including the rethrown IOException, ends the JVM here, so
			// the caller's commit for this row never runs.
			System.out.println("Error in insertion");
			lw.close();
			System.exit(1);
		}
	}

}
