package jdbc.mdbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

/**
 * Worker thread that attaches ten catalogs through one connection, copies the rows of one table
 * from each catalog into the same table name in the default database, detaches them and repeats
 * with no exit. Each cdbN is paired with catalogN by index.
 */
public class FooSelect extends ThreadParent{

	String cdb1 = "";
    String cdb2 = "";
    String cdb3 = "";
    String cdb4 = "";
    String cdb5 = "";
    String cdb6 = "";
    String cdb7 = "";
    String cdb8 = "";
    String cdb9 = "";
    String cdb10 = "";

    String catalog1 = "";
    String catalog2 = "";
    String catalog3 = "";
    String catalog4 = "";
    String catalog5 = "";
    String catalog6 = "";
    String catalog7 = "";
    String catalog8 = "";
    String catalog9 = "";
    String catalog10 = "";

	public void multi_connect_catalog(Statement st) throws java.sql.SQLException, Exception {
		//	Connect to MDB for MDBQ
		logMessage("Prepare to connect into 1st catalog");
		// The value is placed inside single quotes and the catalog name is appended bare, so
		// neither value may hold a quote or a space. If any connect fails, the exception stops the
		// later connects and no disconnect runs in this method.
		st.executeUpdate("connect '" + cdb1 + "' as catalog " + catalog1);
		logMessage("Prepare to connect into 2nd catalog");
		st.executeUpdate("connect '" + cdb2 + "' as catalog " + catalog2);
		logMessage("Prepare to connect into 3rd catalog");
		st.executeUpdate("connect '" + cdb3 + "' as catalog " + catalog3);
		logMessage("Prepare to connect into 4th catalog");
		st.executeUpdate("connect '" + cdb4 + "' as catalog " + catalog4);
		logMessage("Prepare to connect into 5th catalog");
		st.executeUpdate("connect '" + cdb5 + "' as catalog " + catalog5);
		logMessage("Prepare to connect into 6th catalog");
		st.executeUpdate("connect '" + cdb6 + "' as catalog " + catalog6);
		logMessage("Prepare to connect into 7th catalog");
		st.executeUpdate("connect '" + cdb7 + "' as catalog " + catalog7);
		logMessage("Prepare to connect into 8th catalog");
		st.executeUpdate("connect '" + cdb8 + "' as catalog " + catalog8);
		logMessage("Prepare to connect into 9th catalog");
		st.executeUpdate("connect '" + cdb9 + "' as catalog " + catalog9);
		logMessage("Prepare to connect into 10th catalog");
		st.executeUpdate("connect '" + cdb10 + "' as catalog " + catalog10);
	}
	 
  	/**
  	 * Must use the same catalog names as the last connect, because each disconnect is issued by
  	 * name. A failure part way leaves the remaining catalogs attached.
  	 */
  	public void multi_disconnect_catalog(Statement st) throws java.sql.SQLException, Exception {
		//	Disconnect from MDB for MDBQ
		logMessage("Prepare to disconnect from 1st catalog");
		st.executeUpdate("disconnect catalog " + catalog1);
		logMessage("Prepare to disconnect from 2nd catalog");
		st.executeUpdate("disconnect catalog " + catalog2);
		logMessage("Prepare to disconnect from 3rd catalog");
		st.executeUpdate("disconnect catalog " + catalog3);
		logMessage("Prepare to disconnect from 4th catalog");
		st.executeUpdate("disconnect catalog " + catalog4);
		logMessage("Prepare to disconnect from 5th catalog");
		st.executeUpdate("disconnect catalog " + catalog5);
		logMessage("Prepare to disconnect from 6th catalog");
		st.executeUpdate("disconnect catalog " + catalog6);
		logMessage("Prepare to disconnect from 7th catalog");
		st.executeUpdate("disconnect catalog " + catalog7);
		logMessage("Prepare to disconnect from 8th catalog");
		st.executeUpdate("disconnect catalog " + catalog8);
		logMessage("Prepare to disconnect from 9th catalog");
		st.executeUpdate("disconnect catalog " + catalog9);
		logMessage("Prepare to disconnect from 10th catalog");
		st.executeUpdate("disconnect catalog " + catalog10);
	}

	
	
	/**
	 * Copies every row of catalog.table into table, unqualified, in the connection's default
	 * database. Errors are logged and swallowed, so the caller always moves on to the next
	 * catalog.
	 */
	public void select_catalog(String catalog, Connection con, String table) {
		String iphase = "";                // processing phase (set dynamically according to what we are doing)
		PreparedStatement spst = null;		// SQL Prepared Statement for Select	
		PreparedStatement ipst = null;		// SQL Prepared Statement for Insert
		ResultSet rs = null;				// SQL ResultSet

		String selectStr = "";			// SQL statement					
		String insertStr = "";			// SQL statement	

		// For example, catalog "c1" and table "foo" give "select * from c1.foo". Both names are
		// concatenated in, not bound.
		selectStr = "select * from " + catalog + "." + table;
		// The source columns are fooid and txtdesc, but the target columns are pfooid and
		// ptxtdesc. The target table must use those names even though it has the same table name
		// as the source.
		insertStr = "insert into " + table + " (pfooid, ptxtdesc) values (?,?)";
	
		logMessage("Start select catalog " + catalog);
		logMessage(selectStr);
		logMessage(insertStr);
			
		try {
		  	//  prepare SQL statement
			iphase = "Prepare Statement for insert";
			// The insert is prepared before the select, so a bad target table fails before
			// anything is read.
			ipst = con.prepareStatement(insertStr);
			
			//  prepare SQL statement
			iphase = "Prepare Statement for select";
			spst = con.prepareStatement(selectStr);
			
			//  run the query
			iphase="Execute select statement";
			rs = spst.executeQuery();

			//  Fetch the rows, and insert into destination
			iphase = "Fetch select statement, and insert";
			while (rs.next()){

				iphase = "setLong/getLong";
				// getLong returns 0 for a SQL NULL, so a NULL fooid is copied as 0 rather than
				// NULL.
				ipst.setLong(1, rs.getLong("fooid"));
				iphase = "setString/getString";
				ipst.setString(2, rs.getString("txtdesc"));
				iphase = "Execute insert statement";
				// Autocommit is on, so each row commits alone. A failure mid-loop keeps the rows
				// already copied.
				ipst.executeUpdate();					
			} 

			//  close the result set (cursor)
			iphase = "Close result set";
			// These closes are inside the try, so any exception above skips all three; the
			// finally block below then closes the cursor and both statements for this call.
			rs.close();       // close the result set
			
			//  close the select statement
			iphase = "Close select statement";
			spst.close();
			
			//  close the insert statement
			iphase = "Close insert statement";
			ipst.close();

			logMessage("Finish select catalog " + catalog);
				
		}
		catch (SQLException ex) {
			// Got a SQLException.  Dump it.
			System.out.println("Failed while " + iphase + " - message " + ex.getMessage());  // console message
			logMessage("SQL Exception received while " + iphase);        // log message
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}
		catch(Exception e) {
			// Got some other type of exception.  Dump it.
			System.out.println("Unexpected exception received in " + iphase);  // console message
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
		finally {
			try { if (rs != null) rs.close(); } catch (SQLException ex) { }
			try { if (spst != null) spst.close(); } catch (SQLException ex) { }
			try { if (ipst != null) ipst.close(); } catch (SQLException ex) { }
		}
  }


	
	/**
	 * Parameters come from argList. $username, $dbname, $host, $service and table must be
	 * present, because the code dereferences them without a null check. The commit key only needs
	 * to be present to set the flag, whatever its value.
	 */
	public void run() {
		String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String  dbname = null;
   		String driverClass = null;
		String url = null;
		String til = null;
        String commitText = null;
		String table = null;

        		
		Connection con = null;				// SQL Database Connection
		Statement st = null;				// SQL Statement
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;		// Transaction isolation level
		boolean commitFlag = false;
		int columnTotal = 0;
		String phase = "";             // phase of processing
		
		/***************************************************************
     * Translate the parameters that were passed into the thread
     **************************************************************/
		//  Get the Database attributes
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		til = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");
		table = (String) argList.get("table");

		//  Get the MDBQ connect parameters
		cdb1 = (String) argList.get("cdb1");
		cdb2 = (String) argList.get("cdb2");
		cdb3 = (String) argList.get("cdb3");
		cdb4 = (String) argList.get("cdb4");
		cdb5 = (String) argList.get("cdb5");
		cdb6 = (String) argList.get("cdb6");
		cdb7 = (String) argList.get("cdb7");
		cdb8 = (String) argList.get("cdb8");
		cdb9 = (String) argList.get("cdb9");
    cdb10 = (String) argList.get("cdb10");
    catalog1 = (String) argList.get("catalog1");
    catalog2 = (String) argList.get("catalog2");
    catalog3 = (String) argList.get("catalog3");
    catalog4 = (String) argList.get("catalog4");
    catalog5 = (String) argList.get("catalog5");
    catalog6 = (String) argList.get("catalog6");
    catalog7 = (String) argList.get("catalog7");
    catalog8 = (String) argList.get("catalog8");
    catalog9 = (String) argList.get("catalog9");
    catalog10 = (String) argList.get("catalog10");

    
		// The flag is only logged and never changes autocommit.
		if (commitText != null) commitFlag = true;

		// TIL is matched case-insensitively. An empty value falls back to READ UNCOMMITTED, and
		// any other value ends the thread before connecting.
		if (til == null) til = "";
		if (til.equalsIgnoreCase("RU"))
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	  else
			if (til.equalsIgnoreCase("RC"))
				isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		  else
				if (til.equalsIgnoreCase("RR"))
					isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		  	else
					if (til.equalsIgnoreCase("S"))
			    	isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
				else
					if(!til.equals("")) {  // the parameter was specified, but it is invalid.
						System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
						logMessage("Invalid transaction isolation level specified: " + til);
						return;
					}
					else {
						System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
						logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
					}
			
		if (!username.equals("") && !dbname.equals("")  && !hostname.equals("") && !service.equals("") 
        && !table.equals("")) {
	  	//	Set up the values used to specify the JDBC Driver, and the URL for the Connection to the Database
		  driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
      url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("username: " + username);
			logMessage("password: ********");
			logMessage("Commit: " + commitFlag);
			
			       
		  try {
			  //	Load and instantiate the driver class
			  Class.forName(driverClass);
        
			  //	Create the database connection
			  phase = "creating connection!!!";
			  con = DriverManager.getConnection(url,username,password);
			  // The driver may adjust the requested level, so the value read back below is what
			  // gets logged.
			  con.setTransactionIsolation(isolationLevel);
        con.setAutoCommit(true);
				int currentTIL = con.getTransactionIsolation();
				switch (currentTIL) {
					case Connection.TRANSACTION_READ_UNCOMMITTED:
						logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
						break;
					case Connection.TRANSACTION_READ_COMMITTED:
						logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
						break;
					case Connection.TRANSACTION_REPEATABLE_READ:
						logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
						break;
					case Connection.TRANSACTION_SERIALIZABLE:
						logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
						break;
					default:
						logMessage("Transaction isolation set to nothing");
						break;
				}
			 
			  //	Create the statement
			  phase = "create statement";
			  st = con.createStatement();
	   	// This loop has no break, so it only ends on an exception that escapes
	   	// multi_connect_catalog or multi_disconnect_catalog. select_catalog catches its own
	   	// errors.
	   	while(true) {
		      //	Connect into catalog database
		      logMessage("Connect Catalog");
		      phase = "connect into catalogs";
		      multi_connect_catalog(st);
	
		      select_catalog(catalog1, con, table);
		      
		      select_catalog(catalog2, con, table);

          select_catalog(catalog3, con, table);

          select_catalog(catalog4, con, table);

          select_catalog(catalog5, con, table);

          select_catalog(catalog6, con, table);

          select_catalog(catalog7, con, table);

          select_catalog(catalog8, con, table);

          select_catalog(catalog9, con, table);

          select_catalog(catalog10, con, table);
 
		      logMessage("Disconnect Catalog");
				  phase = "disconnect catalogs";
		      multi_disconnect_catalog(st);
	    	}
		  }  //  try
			catch (SQLException ex) {
				System.out.println("Failed while " + phase + " - message " + ex.getMessage());  // console message
				logMessage("SQL Exception received while " + phase);        // log message
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
		  }
			catch (ClassNotFoundException fex) {
			  //  Unable to load and instantiate the JDBC driver
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
			}
			catch(Exception e) {
				// Got some other type of exception.  Dump it.
				System.out.println("Unexpected exception received in " + phase);  // console message
				logMessage("Unexpected exception received");
				e.printStackTrace();
		  }
			try	{
				//	Close the statement
				phase = "close the statement";
				// If the connection was never made, st or con is still null here, and the
				// resulting exception is caught by the generic handler.
				st.close();
				
				//	Close the connection
				phase = "close the connection";
				con.close();
			}
			catch (SQLException ex) {
				System.out.println("Failed while " + phase +
				  " - message: " + ex.getMessage());
				logMessage("SQL Exception received in " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
		  }
			catch(Exception e) {
				// Got some other type of exception.  Dump it.
				System.out.println("Unexpected exception received in " + phase);  // console message
				logMessage("Unexpected exception received");
				e.printStackTrace();
		  }
      return;
	  }
	  //	Specified parameter(s) not found.  List them out
	  String errorString = "FooSelect - missing parameters:";
	  // Only empty strings are listed, so a null parameter cannot reach this list without first
	  // failing in the check above.
	  if (username.equals("")) errorString += " username";
		if (dbname.equals("")) errorString += " dbname";
		if (hostname.equals("")) errorString += " hostname";	
		if (service.equals("")) errorString += " service";
	  if (table.equals("")) errorString += " table";

		System.out.println(errorString);                 // console message
		logMessage(errorString);                         // log message
  }	
}
