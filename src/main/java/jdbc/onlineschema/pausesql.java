package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*
 *  This program runs a sequence of SQL statements separated by
 *  a semi-colon. Creates a flag file after completing stmt.
 *  Then waits some number of seconds and then executes commit or
 *  rollback.
 */
class pausesql {
	
	/**
	 * Takes 2 or 3 arguments: the SQL file, commit or rollback, and an optional isolation code.
	 * Anything else exits with status 1.
	 */
	public static void main(String[] argv) {
		String SQL_FILE = "";
		String option = "";
		String isolationText = "";
		
		if (argv.length == 2) {
			SQL_FILE = argv[0];
			option = argv[1];
		} else
		if (argv.length == 3) {
			SQL_FILE = argv[0];
			option = argv[1];
			isolationText = argv[2];
		} else {
			System.out.println("Usage: pausesql <procedure sqlfile> <option>");
			System.out.println("Option is: commit, rollback");
			System.exit(1);
		}
		try {
			int isolationLevel = 0;
	    ResultSet rs =  null;
			Statement stmt = null;
			
			String driver = System.getProperty("DRIVER");
	    String url = System.getProperty("URL");
	    String user = System.getProperty("USER");
	    String passwd = System.getProperty("PASSWD");
	    // The pause is in seconds; e.g. -Dpause=45 sleeps 45000 ms. A non-numeric value throws
	    // before any connection is made.
	    int pauseTimeSec = Integer.parseInt(System.getProperty("pause", "30"));
	    
	    String SQLStmt = "";
			String subSQL = "";
			String str = "";
			
	    // make the connection
			Class.forName(driver);	
			System.out.println("Start connection");
			Connection con = DriverManager.getConnection(url,user,passwd);
		  System.out.println("connected to database."); 
		  
	    // get and set parameter info here
		  if (isolationText.equalsIgnoreCase("RU")) {
		      isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		  } else
	      if (isolationText.equalsIgnoreCase("RC")) {
		      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		  } else
	      if (isolationText.equalsIgnoreCase("RR")) {
		      isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		  } else
	      if (isolationText.equalsIgnoreCase("S")) {
		      isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		  } else {
		  	// A missing or unrecognised isolation code falls back to READ COMMITTED.
		  	isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		  }
		  con.setTransactionIsolation(isolationLevel);
		  // Auto-commit is off, so every statement in the file stays in one transaction until the
		  // commit or rollback after the pause.
		  con.setAutoCommit(false);
	  	stmt = con.createStatement();
	    // open the sqlstmts file
	    BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
	    while ((str = in.readLine()) != null) {
				try { 
					subSQL = str.trim();
					// if more statements look for the trailing semicolon
				  // and cut it off of substring
					if (!subSQL.endsWith(";")) {
						SQLStmt = SQLStmt + subSQL + " ";
				  } else {
					  subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));
						SQLStmt = SQLStmt + subSQL;
					  // trim the assembled statement before examining it
						SQLStmt = SQLStmt.trim();
				    // see if this is a select to analyze result set
						if (   SQLStmt.startsWith("select", 0)     
							  	|| SQLStmt.startsWith("Select", 0)
							  	|| SQLStmt.startsWith("SELECT", 0)) {
							rs = stmt.executeQuery(SQLStmt);
							// Rows are fetched and discarded, which makes the driver read the
							// whole result.
							while (rs.next()) {
							}
							rs.close();
						} else {
							stmt.executeUpdate(SQLStmt);
						}
						SQLStmt = "";
				  }
				} catch (SQLException sql) {
					System.out.println(sql.getMessage());
			    System.out.println(sql.getSQLState());
			    System.out.println(sql.getErrorCode());
			    // Clearing the buffer on failure stops a failed statement's text from being
			    // prepended to the next one.
			    SQLStmt = "";
			  } catch (Exception e) { 
			 	  System.out.println(e);
			    SQLStmt = "";
			  }
			}
	        
	    // make flag file
	    PrintWriter fHandle = null;
			File f1 = new File("sqlflagfile");
	    try {
		    // The flag file is written only after every statement has run, while the transaction
		    // is still open.
		    FileOutputStream f = new FileOutputStream("disflagfile");
			fHandle = new PrintWriter(f);
	  	} catch (FileNotFoundException fi) {
	    	System.err.println("Unexpected out file create error: "
	    		+  fi.getMessage());
	      System.exit(1);
		}
	    fHandle.println("now run promon");
		fHandle.flush();
		fHandle.close();
	    // pause for the configured number of seconds
	    try {
	    	System.out.println("about to pause - 30 seconds default");
				// While this thread sleeps, the transaction and any locks it took stay held.
				Thread.sleep(pauseTimeSec * 1000);
				System.out.println("done pausing - 30 seconds default");
	    } catch (InterruptedException ex) {
	    }
	    // get and issue commit or rollback per processing option
	    if (option.equalsIgnoreCase("commit")) {
	      con.commit();
	    } else
	      con.rollback();
				// clean up
				in.close();
		    stmt.close();
		    con.close();
		} catch (SQLException sql) {
	    System.out.println(sql.getMessage());
	    System.out.println(sql.getSQLState());
	    System.out.println(sql.getErrorCode());
	  } catch (Exception e) { 
	  	System.out.println(e);
	  }
	}
}
