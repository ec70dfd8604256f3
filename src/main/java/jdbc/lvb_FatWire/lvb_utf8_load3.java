/*
 * Loads five UTF-8 text files unchanged into a freshly rebuilt FatWire_T3 table, one row per file
 * with the raw bytes in MessageBody. main takes the driver, URL and credentials from
 * Common.getList, drops and recreates the table and its MessageId index on an auto-commit
 * connection, and closes it. It then runs the loading on a worker thread with a separate
 * connection. The worker calls insert for each file in array order and commits after every row,
 * while main polls once a second until the worker ends. Any SQL or I/O failure ends the process
 * with exit code 1.
 */
package jdbc.lvb_FatWire;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;
import jdbc.jdriver.Semaphore;

public class lvb_utf8_load3
{

	/**
	 * Incremented under mySem in insert; each call takes the current value as its MessageId, so
	 * the five rows get ids 0 through 4, padded to 24 characters.
	 */
	static int tracking = 0;                             // Increasing Tracking Number
	static final int message_size = 256;
	static Semaphore mySem = new Semaphore();			 // Semaphore object
	static logWriter lw = new logWriter("lvb_utf8_load3.out");
	public static void main( String argv[] )
	{

	    try
		{
			String[] list = Common.getList();

	    	String driver = list[0];
			String url = list[1];
			String username = list[2];
			String password = list[3];

			Class.forName (driver);

			Connection maincon; 					// the Main connection object
			Statement stmt; 							// the Main statement object
			String s_table;   // the main table create String
			String s_index;   // index create String

			lw.logMessage("About to get main connection");
			maincon = DriverManager.getConnection (url, username, password);
			maincon.setAutoCommit(true);
			lw.logMessage("Creating statement for connection A");

			stmt = maincon.createStatement ();

			s_table = "create table FatWire_T3 (MessageId varchar(24) not null primary key, Description varchar(64), Blob_byte_len  integer, Persistent bit, Expiration timestamp, MessageBody lvarbinary(100000000))";
			s_index = "create index FatWire_T3_x1 on FatWire_T3 (MessageId)";

			// A missing table on the first run only logs the drop error, so creation still
			// proceeds.
			try
			{
				lw.logMessage("Attempting to drop table FatWire_T3");
				stmt.execute ("drop table FatWire_T3");
				lw.logMessage("Table dropped");
			}
			catch ( SQLException e)
			{
				lw.logMessage("Error in table deletion");
			}

			try
			{
				stmt.execute (s_table);
				stmt.execute (s_index);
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
			maincon.close();

			Thread insertThread = new Thread() {
				public void run() {
					try
					{
						 Connection conB = DriverManager.getConnection (url, username, password);
						 lw.logMessage("Setting auto commit to false");
						 // Each row commits separately in the loop below, so when a later file
						 // fails and the process exits, rows from earlier files stay committed.
						 conB.setAutoCommit(false);
						 // Expiration is fixed to SQL null in the text, so the five placeholders
						 // bind MessageId, Description, Blob_byte_len, Persistent and MessageBody.
						 PreparedStatement insert_stmt = conB.prepareStatement("insert into FatWire_T3 values (?, ?, ?, ?, null, ?)");

						 String[] blob_files = new String[5];
						 blob_files[0] = "UTF-8-TeX.txt";
						 blob_files[1] = "UTF-8-demo.txt";
						 blob_files[2] = "UTF-8-lyrics-ipa.txt";
						 blob_files[3] = "UTF-8-quickbrown.txt";
						 blob_files[4] = "UTF-8-wgl4.txt";

						 System.out.println("Thread 1 [insertThread()] running...");
						 for(int i=0; i< blob_files.length; i++)
						 {
							 String fname = blob_files[i];

							 System.out.println("[t#1] doing insert # " + i + " : " + fname);
							 insert(insert_stmt, i, fname);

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
			insertThread.start();

			// Polls instead of joining; an interrupt during sleep is ignored and the liveness
			// check repeats.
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

		// Runs only if the worker returned normally, since every error path exits earlier.
		lw.logMessage("Test complete");
		lw.close();
		System.exit(0);
	}


	// Left-pad the tracking number with zeros to 24 characters
	static String ConvertTrackingString(String original_string)
	{
		// Example: tracking 3 gives 23 zeros followed by 3; the input must not exceed 24
		// characters, or the zero count goes negative.
		char[] zero_array_24= {'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};
		return (new String (zero_array_24,0,24 - original_string.length()) + original_string.substring(0, original_string.length())).substring(0,24);
	}

	public static void insert(PreparedStatement stmt, int ins_count, String fname)
	{
		String trackingString = null;

		try
		{
			final int parm_MessageId  = 1;
			final int parm_Desc  = 2;
			final int parm_byte_len = 3;
			final int parm_Persistent = 4;
			final int parm_MessageBody = 5;

			// down and up bracket the read-and-increment of the shared counter so that one caller
			// at a time takes a number.
			mySem.down();
			trackingString = ConvertTrackingString(String.valueOf(tracking++));
			mySem.up();
			stmt.setString(parm_MessageId, trackingString);
			stmt.setString(parm_Desc, fname);
			stmt.setBoolean(parm_Persistent, true);

			System.out.println("\n\nstarting message creation");

			// Load the input stream with the input file.

			File dataf = null;
			FileInputStream fis = null;
			long len = 0;

			try
			{
				dataf = new File(fname);
				// File.length returns 0 for a missing file without throwing; the FileInputStream
				// constructor below then throws FileNotFoundException, which is caught as an
				// IOException.
				len = dataf.length();
				System.out.println("Insert File: " + fname + " is " + len + " bytes in length");
				fis = new FileInputStream(dataf);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				throw ioe;
			}

			// set the binary stream and length parm.
			stmt.setBinaryStream(parm_MessageBody, fis, (int)len);

			// Blob_byte_len therefore equals the file size on disk.
			stmt.setInt(parm_byte_len, (int)len);

			stmt.executeUpdate();
			lw.logMessage("Inserted row # " + ins_count + " with message size = " + (int)len + " .");
		}
		catch (Exception e)
		{
			// Exiting here ends the JVM before the worker can commit this row, so only rows from
			// earlier files remain.
			System.out.println("Error in insertion");
			lw.close();
			System.exit(1);
		}
	}

}
