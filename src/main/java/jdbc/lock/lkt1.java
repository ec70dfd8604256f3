/*
 * Opens one connection with read-uncommitted isolation and auto-commit off, then runs SELECT * on
 * tables T1 to T6 in order. It counts each table's rows and reports the counts to both the log and
 * the console. Finally it rolls back and closes, so nothing is ever changed.
 */
package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class lkt1
{
    private String driver, url, username, password;
    private Connection con;
    private String[] tableNames = {"T1", "T2", "T3", "T4", "T5", "T6"};
    
    public void execute()
    {
        ResultSet rs = null;


	// Common.getList supplies the driver class, URL, user name and password in positions 0 to 3.
	String list[] = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];

        logWriter lw = new logWriter("lkt1log.txt");

        try
        {
            lw.logMessage("Instantiating the driver");
            Class.forName(driver);
            lw.logMessage("Connecting to database");
            con = DriverManager.getConnection(url, username, password);
            lw.logMessage("Setting TIL and AutoCommit");
            // Read-uncommitted allows the selects to see rows that other transactions have not yet
            // committed.
            con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            con.setAutoCommit(false);
            lw.logMessage("Connected to database");
            lw.logMessage("Creating statement");
	    Statement st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

	    lw.logMessage();

	    // One statement serves every table. Each result set is counted by stepping through it and
	    // closed before the next query.
	    for (int i = 0; i < tableNames.length; i++)
	        {
            	lw.logMessage("Issuing query for table " + tableNames[i]);
	    	rs = st.executeQuery("Select * from " + tableNames[i]);

		int rowCount = 0;
            	while (rs.next()) rowCount++;
            	lw.logMessage("Performed Select on table " + tableNames[i] + " and found " + rowCount + " rows");
            	System.out.println("Performed Select on table " + tableNames[i] + " and found " + rowCount + " rows");
	    	lw.logMessage("Closing result set");
            	rs.close();
		}

            lw.logMessage();
            lw.logMessage("Rolling back transactions");
	    // The transaction only read data. Rolling back ends it before the connection is closed.
	    con.rollback();
            lw.logMessage("Closing connection");
            con.close();
	    lw.logMessage("Connection closed");
	    lw.close();
        }
        catch (SQLException ex)
        {
            lw.logMessage("SQL Exception caught:");

            // Follows the getNextException chain so every chained SQL error is logged and printed
            // before exiting with status 1.
            while (ex != null)
 	    {
                    lw.logMessage("SQLState:   " + ex.getSQLState());
                    lw.logMessage("Message:    " + ex.getMessage());
                    lw.logMessage("Error code: " + ex.getErrorCode());
		    System.out.println("SQL Error code: " + ex.getErrorCode());
		    ex = ex.getNextException();
            }

            lw.close();
            System.exit(1);
        }
        catch (Exception excp)
        {
            excp.printStackTrace();
            lw.close();
            System.exit(1);
        }
    }


    public static void main(String args[])
    {
        lkt1 m = new lkt1();
        m.execute();
    }
}
