/*
 * Reads connection settings from Common, opens a JDBC connection at READ COMMITTED, creates a view
 * over pub.customer and deletes one customer row through that view, logging each step to
 * view01log.txt. Any SQLException chain is written to the log and its error codes to standard
 * output before the JVM exits.
 */
package jdbc.view;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;
import jdbc.lock.logWriter;

public class view01 {

  private String driver;
  private String url;
  private String username;
  private String password;
  private Connection con;
  private Statement stmt;


  	    public void execute(){
		String[] list;
	list = Common.getList();
	driver   = list[0];
	url      = list[1];
	username = list[2];
	password = list[3];

    	logWriter lw = new logWriter("view01log.txt");  

		try {
	// Instantiate the particular driver

		    lw.logMessage("Instantiating the driver");
		    Class.forName(driver);

	// Connect to the DB through the driver

		    lw.logMessage("Connecting to the database");
		    con = DriverManager.getConnection(url, username, password);

	// Set Transaction isolation to READ COMMITTED
			lw.logMessage("Setting TIL to READ COMMITTED");
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED );

	// Allocate a Statement object

		    lw.logMessage("Creating a statement object");
		    stmt = con.createStatement();

        // Create a view

            lw.logMessage("Creating a view");
            stmt.execute( "CREATE VIEW myview as SELECT * FROM pub.customer");

        // Delete a row from the view

            lw.logMessage("Deleting a row in the view");
            // The hyphenated column name must be double-quoted to be a valid SQL identifier;
            // deleting through the view removes the matching row from pub.customer.
            stmt.execute( "DELETE FROM myview WHERE \"cust-num\" = 6"); 

            lw.logMessage("Closing connection");
            lw.close();
    	
		} catch(  SQLException e ) {

			SQLException sqle=null;
			lw.logMessage("SQL Exception caught:");
	 		// Walks the chained exceptions via getNextException so every error the driver reported
	 		// is logged, not only the first.
	 		for ( sqle = e; sqle != null; sqle = sqle.getNextException() ) {
       			lw.logMessage("SQLState:   " + sqle.getSQLState());
        		lw.logMessage("Message:    " + sqle.getMessage());
        		lw.logMessage("Error code: " + sqle.getErrorCode());

        System.out.println("SQL Error code: " + sqle.getErrorCode());
   			}
   			lw.close();
   			// The log is closed before System.exit, since exit skips any cleanup that would
   			// follow; this path also ends with status 0.
   			System.exit(0);
  		}
  		catch(  Exception excp) {
   
           // Handle any other exceptions
   			excp.printStackTrace();
   			lw.close();
   			System.exit(0);
  		}
	} 

	public static void main (String args[]) {
		new view01().execute();
	}
}
