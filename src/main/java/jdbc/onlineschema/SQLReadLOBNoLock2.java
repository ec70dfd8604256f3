/*
 * Copies each item photo LOB from PUB.item into the matching row of NOTPUB.item, then reads
 * NOTPUB.item under a nolock hint while a second connection drops that table. main builds a URL
 * from system properties and opens two connections with auto-commit off. copyLobs runs on the read
 * connection, and that copy is committed. The drop is then issued but left pending, the first
 * row's LOB is read in full by getBlob, the drop is committed, and the remaining rows are read.
 * Missing parameters, SQL errors, a missing driver class and any other exception end the run with
 * exit codes 1 to 4.
 */
package jdbc.onlineschema;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLReadLOBNoLock2
{
	/**
	 * Loaded by Class.forName in main so DriverManager can find it; a ClassNotFoundException there
	 * ends the run with exit code 3.
	 */
	public static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	public static String spyDriver = "com.merant.jdbcspy.SpyDriver";
	/**
	 * Buffer size for getBlob's read loop; a 600-byte LOB is read as 256 + 256 + 88 bytes.
	 */
	public static final int BLOBCHUNKSIZE = 256; // size of BLOB pieces to read
	public static final String selQuery = 
		"select allocated, catdescription, category1, category2," +
		"       catpage, itemname, itemnum, itemphoto, minqty," +
		"       onhand, onorder, price, reorder, special, weight " +
			"from notpub.item with (nolock)";
	public static final String dropQuery =
	    "drop table notpub.item";
	/**
	 * Source rows for copyLobs, ordered by itemnum so that row n lines up with row n of
	 * notpubSelectQuery; lip carries each photo's length, which copyLobs hands to
	 * updateBinaryStream.
	 */
	public static final String pubSelectQuery =
		"select allocated, catdescription, category1, category2," +
		"       catpage, itemname, itemnum, minqty, onhand, onorder," +
		"       price, reorder, special, weight, itemphoto," +
		"       length(itemphoto) lip from PUB.item order by itemnum with (nolock)";
	public static final String notpubSelectQuery =
		"select allocated, catdescription, category1, category2," +
		"       catpage, itemname, itemnum, minqty, onhand, onorder," +
		"       price, reorder, special, weight, itemphoto from NOTPUB.item order by itemnum with (nolock)";
	
	/**
	 * Runs entirely on the caller's connection and leaves its updates uncommitted, so the caller
	 * must commit afterwards, as main does.
	 */
	public static void copyLobs(Connection myConn) throws SQLException
	{
		Statement srcStmt = null;
		Statement trgStmt = null;
		ResultSet srcRs = null;
		ResultSet trgRs = null;
		int myItemnum = 0;
		InputStream fin = null;
		int blobSize = 0;
		
		// The source is only read, while the target is opened updatable so updateRow can write
		// each photo back into NOTPUB.item.
		srcStmt = myConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		
		trgStmt = myConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
		
        srcRs = srcStmt.executeQuery(pubSelectQuery);
        trgRs = trgStmt.executeQuery(notpubSelectQuery);
        
        // Rows are paired by position, not by comparing itemnum values; the loop stops when either
        // set ends, so with 12 source rows and 10 target rows only the first 10 target rows
        // change.
        while(srcRs.next() && trgRs.next())
        {
         myItemnum = srcRs.getInt("itemnum");
         fin = srcRs.getBinaryStream("itemphoto");
         // JDBC matches column labels without regard to case, so "LIP" finds the lip alias; this
         // length tells the driver how many bytes to take from fin.
         blobSize = srcRs.getInt("LIP");
         try
         {
          trgRs.updateBinaryStream("itemphoto", fin, blobSize);
          trgRs.updateRow();
          // The stream is closed only after updateRow has run, so it stays open for the whole
          // update.
          if (fin != null)
           fin.close();
         }
         catch (IOException ioe){
           // In this block only fin.close can raise IOException; the copy stops at that row after
           // printing the trace.
           ioe.printStackTrace();
           return;}
         System.out.println("%%% Copied lob " + myItemnum + " size: " + blobSize);
        }
        srcRs.close();
        trgRs.close();
        srcStmt.close();
        trgStmt.close();		
	}
	
	/**
	 * Returns the byte count of the current row's itemphoto by reading the stream to its end and
	 * then closing it; a null stream or an IOException gives 0.
	 */
	public static int getBlob(ResultSet rs) throws SQLException 
	{  
	  InputStream bin = null;
	  byte[] lobBuffer = new byte[BLOBCHUNKSIZE]; 
	  int blobByteCount = 0;
	  int blobSize = 0;
	  
	   try
	   {
	    bin = rs.getBinaryStream("itemphoto");
	    if(bin != null) 
	    {
	     // A read may fill less than the whole buffer, so the returned counts are summed rather
	     // than chunks counted; -1 marks the end and is not added.
	     while (blobByteCount != -1)
	     {
	      blobByteCount = bin.read(lobBuffer);
	      if (blobByteCount != -1)
	      {
	       blobSize += blobByteCount;
	      }
	     }
	     bin.close();
	    }
	    return blobSize;
	   }
	   catch (IOException ioe){
	    ioe.printStackTrace();
	    return 0;
	   }
	}

	public static void main(String[] args)
	{
		Connection dropTableConn = null;
		Connection readConnection = null;
		Statement st1 = null;
		Statement st2 = null;
		ResultSet rs1 = null;
		
		// Default login parameters for example server
		String hostname = "localhost";
		// Parameters come from -D system properties; dbname and pass have non-null defaults, so
		// they can never trigger the missing-parameter exit, while service has no default.
		String dbname = System.getProperty("dbname","testdb");
		String service = System.getProperty("service");
		String username = System.getProperty("user",System.getProperty("user.name"));
		String password = System.getProperty("pass","zzz");
		String URL = null;

		String phase = null;
		String errorString = null;
		byte[] lobBuffer = new byte[BLOBCHUNKSIZE];
		boolean jdbcSpyOn = true;
		int byteCount = 0;
				
		// Check all parameters are set
		phase = "verifying parameters";
		errorString = "Missing parameters:";
		if (dbname == null || service == null || username == null || password == null)
		{
			if (dbname == null)
				errorString += " dbname";
			if (service == null)
				errorString += " service";
			if (username == null)
				errorString += " user";
			if (password == null)
				errorString += " pass";
			System.out.println(errorString);
			System.exit(1);
		}
		
		// Get connection
		phase = "getting connections";
		System.out.println("Getting connections");
		try
		{
			Class.forName (driver); 

			// Build URL and get connection
			try {
				// parseInt only tests the value: "5000" becomes host:5000, while "svcname" becomes
				// port -1 plus a serviceName attribute.
				Integer.parseInt(service);
				// If Service is a number then it is a port
				URL = "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
			} catch (NumberFormatException nfe) {
				// If Service is not a number then it is a service name
				URL = "jdbc:datadirect:openedge://"+hostname+":-1"+";databaseName="+dbname+";serviceName="+service;
			}
			// If using JDBCSpy add its attributes to the URL
			if (jdbcSpyOn)
			{
				// jdbcSpyOn is fixed at true, so the spy attributes are always appended and
				// logging goes to spy.log.
				URL = URL +";SpyAttributes=(log=(file)spy.log"+";logTName=yes;timestamp=yes)";
			}
			dropTableConn = DriverManager.getConnection(URL,username,password);
			// With auto-commit off, the drop issued later on this connection stays pending until
			// the explicit commit.
			dropTableConn.setAutoCommit(false);
			dropTableConn.commit();
			System.out.println("Acquired first connection");
			readConnection = DriverManager.getConnection(URL,username,password);
			readConnection.setAutoCommit(false);
			// The copied photos are committed before the drop is issued from the other connection.
			copyLobs(readConnection);
			readConnection.commit();
			System.out.println("Acquired second connection");
			st2 = dropTableConn.createStatement();;
			// The drop is left uncommitted, so the nolock select below runs against the table
			// while the drop is pending.
			st2.executeUpdate(dropQuery);
			System.out.println("Dropped table with no commit");
			// create statement with NOLOCK hint and obtain result set
			st1 = readConnection.createStatement();
			// Base query off of existing query, except with "with (nolock)" added
			//  at end
			rs1 = st1.executeQuery(selQuery);		
			// The result of next is not checked, so this step assumes NOTPUB.item has at least one
			// row.
			rs1.next();
			// Only the first row is read before the drop is committed; every later row is read
			// after the commit.
			byteCount = getBlob(rs1);
			if (byteCount < 0)
			{
				throw new RuntimeException("Invalid LOB size returned: " + byteCount);
			}
			System.out.println("Obtained first record and LOB");
			// Commit drop table
			dropTableConn.commit();
			System.out.println("Committed drop table");
			// Read all records in result set
			while (rs1.next())
			{
				byteCount = getBlob(rs1);
				if (byteCount < 0)
				{
					throw new RuntimeException("Invalid LOB size returned: " + byteCount);
				}
			}
			System.out.println("Read remainder of table");
			// These closes are reached only when no exception was thrown.
			rs1.close();
			st1.close();
			st2.close();
			readConnection.close();
			dropTableConn.close();
		}
		catch (SQLException ex)
		{
			// The code reports these four error codes as a failure to obtain the schema lock,
			// -20005 as a missing table, and any other code in the plain format without the %%%
			// prefix.
			if (ex.getErrorCode() == -210065 || ex.getErrorCode() == -210001 
					|| ex.getErrorCode() == -210005 || ex.getErrorCode() ==  -210017)
			{
				System.out.println("Unable to obtain schema lock");
				System.out.println("%%% Program failed while " + phase);
				System.out.println("%%% SQLState:   " + ex.getSQLState());
				System.out.println("%%% Message:    " + ex.getMessage());
				System.out.println("%%% Error code: " + ex.getErrorCode());
			}
			else if (ex.getErrorCode() == -20005)
			{
				System.out.println("Table does not exist");
				System.out.println("%%% Program failed while " + phase);
				System.out.println("%%% SQLState:   " + ex.getSQLState());
				System.out.println("%%% Message:    " + ex.getMessage());
				System.out.println("%%% Error code: " + ex.getErrorCode());
			}
			else
			{
				System.out.println("Program failed while " + phase);
				System.out.println("SQLState:   " + ex.getSQLState());
				System.out.println("Message:    " + ex.getMessage());
				System.out.println("Error code: " + ex.getErrorCode());
			}
			// Errors from close are ignored, so the run still reaches exit code 2.
			if (dropTableConn != null)
			{
				try{dropTableConn.close();}
				catch(SQLException se){}
			}
			if (readConnection != null)
			{
				try{readConnection.close();}
				catch(SQLException se){}			
			}
			System.exit(2);
		}
		catch(ClassNotFoundException fex)
		{
			System.out.println("Unable to instantiate JDBC driver");
			System.exit(3);
		}			
		catch(Exception e)
		{
			// The RuntimeException thrown for a negative LOB size lands here, giving exit code 4.
			System.out.println("Unexpected exception received");
			e.printStackTrace();
			System.exit(4);
		}
	}
}
