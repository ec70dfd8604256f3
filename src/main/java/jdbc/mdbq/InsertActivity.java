package jdbc.mdbq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Worker thread that inserts keys begin..end, both inclusive, into one table, pausing sixty
 * seconds after each insert.
 */
public class InsertActivity extends ThreadParent{

	private Random randomGen = new Random();
  
  
  /**
   * Builds a string of len characters drawn from letters and digits, for example len 3 could give
   * "a9Z". Returns "" when len is 0 or less.
   */
  private String makeRandomString(int len) {
      String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String returnVal = "";
      for(int i = 0; i < len; i++) {
      	int stridx = randomGen.nextInt(randomChars.length());
	  		returnVal = returnVal + randomChars.charAt(stridx);
      }
      return returnVal;
  }        //  makeRandomString
  
	public void run() {
		String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String  dbname = null;
   		String driverClass = null;
		String url = null;
		String table = null;
		String atype = null;
		String action = null;
		String til = null;
        String commitText = null;
		String lenText = null;
		String beginText = null;
		String endText = null;
		
		Connection con = null;				// SQL Database Connection
		PreparedStatement pst = null;		// Prepared Statment
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;		// Transaction isolation level
		int begin = 0;
		int end = 0;
		int len = 0;								// length of the string to be inserted
		
		
		int defaultLen = 20;        // default length of character field
		boolean commitFlag = false;
		String stmtText = "";      // text of SQL statement to be executed
		String phase = "";             // phase of processing
		String parmTranslated = "";		// name of parameter being translated

		/***************************************************************
     * Translate the parameters that were passed into the thread
     **************************************************************/
		//  Get the Database attributes
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
        table = (String) argList.get("table");
        atype = (String) argList.get("atype");
        action = (String) argList.get("action");  // "D" inserts only even keys
        lenText = (String) argList.get("len"); 		// length of the string
		til = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");
		beginText = (String) argList.get("begin");
		endText = (String) argList.get("end");	
		
		//  Translate parameters - which will be used in this thread as integer or numeric
		try {
			parmTranslated = "len";
			// A missing value leaves 0, and len 0 is replaced by defaultLen further down. begin
			// and end both default to 0, which gives a single key 0.
			if(lenText != null) len = Integer.parseInt(lenText);
			parmTranslated = "begin";
			if (beginText != null) begin = Integer.parseInt(beginText);
			parmTranslated = "end";
			if (endText != null) end = Integer.parseInt(endText);
		}
		catch (java.lang.NumberFormatException e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated  + " value");      // log file message
			return;																	// terminate the thread
		}

		if(commitText != null) commitFlag = true;

		// Same rules as FooSelect. A missing TIL is treated as empty, and an unknown code ends the
		// thread.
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
			
		// table, atype and action only need to be non-null, and empty strings pass. The database
		// fields must be present and non-empty.
		if (!username.equals("") && !dbname.equals("")  && !hostname.equals("") && !service.equals("") 
		  && table != null && atype != null && action != null) {
			// len only feeds this log line, because no random string is inserted.
			if (len == 0) {   // parameter was blank.  Use default
				logMessage("String length not specified - assuming " + defaultLen + " bytes");
				len = defaultLen;
			}
			//	Set up the values used to specify the JDBC Driver, and the URL for the Connection to the Database
			driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
            url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("table: " + table);
            logMessage("String length: " + len);
			logMessage("begin: " + beginText);
			logMessage("end: " + endText);
			       
		    try {
				//	Load and instantiate the driver class
				Class.forName(driverClass);
			  
				//	Create the database connection
				phase = "creating connection";
				con = DriverManager.getConnection(url,username,password);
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
			 

				//  Build SQL Statement to insert one row into the table.
				stmtText = "insert into " + table + " values(?,?,SYSTIMESTAMP,?,?)";

				//	prepare SQL statement
				phase = "creating prepared statement";
				pst = con.prepareStatement(stmtText);

				// If begin is greater than end, nothing is inserted. Because the bound is
				// inclusive, end equal to Integer.MAX_VALUE would make i overflow and loop
				// forever.
				for (int i=begin; i<=end; i++) {
					if (action.equalsIgnoreCase("D")) {
						// With action "D", only even keys are inserted. For example, begin 1 and
						// end 6 insert 2, 4 and 6. Negative even keys also pass, because -4 % 2 is
						// 0.
						if (i%2 == 0) {
							pst.setInt(1, i);
							pst.setString(2, atype);
							pst.setString(3, action);
							// Because new BigDecimal(250.75) is built from a double, it holds
							// exactly 250.75, since that value is exact in binary.
							pst.setBigDecimal(4, new BigDecimal(250.75));

							phase="Execute the statement";
							pst.executeUpdate();
							
							try{
							  // An interrupt only cuts this pause short. The loop still continues
							  // to the next key.
							  Thread.sleep(60000);
							}
							catch (InterruptedException ex) {
							  //Ignore...
							}
						} // end if(i%2)
					}  // end if action
					else {
						pst.setInt(1, i);
						pst.setString(2, atype);
						pst.setString(3, action);
						pst.setBigDecimal(4, new BigDecimal(505.5));
						phase="Execute the statement";
						pst.executeUpdate();
						try{
						  Thread.sleep(60000);
						}
						catch (InterruptedException ex) {
						  //Ignore...
						}
					}
				}
			}
			catch (SQLException ex){
			// Got a SQLException.  Dump its contents.
				System.out.println("Thread " + threadID +" failed while " + phase + " - message: " + ex.getMessage());  // console message             						 
				logMessage("SQL Exception received while " + phase);        // log message
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			}
			catch (ClassNotFoundException fex){
			//  Unable to load and instantiate the JDBC driver
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
			}
			catch(Exception e) {
				// Got some other type of exception.  Dump it.
				System.out.println("Unexpected exception received");  // console message
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
			// pst and con may still be null if the connection or prepare step failed, and that
			// NullPointerException is caught by the generic handler below.
			try {
				//	Close the prepared statement
				phase = "Close the prepared statement";
				pst.close();
				
				//	Close the connection
				phase = "Close the connection";
				con.close();
            }
			catch (SQLException ex){
				// Got a SQLException.  Dump its contents.
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());  // console message             						 
				logMessage("SQL Exception received while " + phase);        // log message
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			}
			catch(Exception e) {
				// Got some other type of exception.  Dump it.
				System.out.println("Unexpected exception received");  // console message
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
      return;
	  }
		//	Specified parameter(s) not found.  List them out
		String errorString = "InsertActivity - missing parameters:";
		if (username.equals("")) errorString += " username";
		if (dbname.equals("")) errorString += " dbname";
		if (hostname.equals("")) errorString += " hostname";	
		if (service.equals("")) errorString += " service";
		if (table == null) errorString += " table";
		if (atype == null) errorString += " atype";
		if (action == null) errorString += " action";

		System.out.println(errorString);                 // console message
		logMessage(errorString);                         // log message
  }
}
