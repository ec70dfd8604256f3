package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
* 	A QueryThread is created for a designated table (tableNum),
* 	and queries that table when the thread is started.
*/

public class QueryThread extends Thread
{
/*
* 	Hold the statement, resultset, connection, tableNum designated
* 	to this tread, the threads id number (myID), and log writer (lw)
*/
    private Connection con;
    private ResultSet rs;
    private Statement st;

    private int tableNum;
    private logWriter lw;
    private int myID;

/*
* 	These strings hold the values from Common.getList() for opening the connection
*/
    private String driver, url, username, password;
/*
* 	Holder for number of returned rows
*/
    public int rowCount = 0;
/*
* 	Table names used in test
*/
    String[] tableNames = {"T1", "T2", "T3", "T4", "T5", "T6"};
/*
* 	main constructor
*/
    public QueryThread(int tabNum, logWriter lwFile, int clientID)
    	{
	tableNum = tabNum;
	lw = lwFile;
	myID = clientID;
	}

    /**
     * Takes driver, URL, username and password from positions 0 to 3 of Common.getList(). If
     * loading the driver or connecting throws, the error is logged and null is returned. A failure
     * while setting isolation or autocommit still returns the open connection.
     */
    private synchronized Connection makeConnection()
    	{
        Connection myConnection = null;
/*
* Get driver, URL, username, and password values
*/
	String list[] = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];
/*
* Attempt to get a connection. If successful, set TIL to committed reads,
* AutoCommit to false, and return the Connection
*/
	try 
	    {
            lw.logMessage("Client " + myID + " - Instantiating the driver");
            Class.forName(driver);
            lw.logMessage("Client " + myID + " - Connecting to database");
            myConnection = DriverManager.getConnection(url, username, password);
            lw.logMessage("Client " + myID + " - Setting TIL and AutoCommit");
            // Only committed data is read, unlike lkt1, which reads uncommitted. Whether this
            // query waits on rows another transaction holds depends on the database's locking.
            myConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            // With autocommit off, the query runs inside a transaction that run() ends with the
            // rollback below.
            myConnection.setAutoCommit(false);
            }
/*
* Catch a SQLException
*/
        catch (SQLException ex)
	    {
            lw.logMessage("Client " + myID + " - SQL Exception caught:");
            lw.logMessage("Client " + myID + " - SQLState:   " + ex.getSQLState());
            lw.logMessage("Client " + myID + " - Message:    " + ex.getMessage());
            lw.logMessage("Client " + myID + " - Error code: " + ex.getErrorCode());
	    System.out.println("SQL Error code: " + ex.getErrorCode());
            }
/*
* Catch any other Exception
*/
        catch (Exception excp)
	    {
            excp.printStackTrace();
            }

        return myConnection;
	}
/*
* When thread is started, this method is run. It attempts to get a 
* connection (con), creates a statement (st), and executes a query on the table
* given when object was created. Performs a rollback of transaction, and closes
* the connection
*/
    public void run()
    	{
        try
	    {
/*
* Get a connection, and create a query statement
*/
            con = this.makeConnection();
            // tableNum must be 0 to 5 to index tableNames. Any other value throws here and lands
            // in the generic catch, which only prints the stack trace.
            lw.logMessage("Client " + myID + " - Established database connection (table " + tableNames[tableNum] + ")...");
            lw.logMessage("Client " + myID + " - Creating statement");
            st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
/*
* Execute the query
*/
            lw.logMessage("Client " + myID + " - Executing query on table " + tableNames[tableNum] + "...");
            // The table name always comes from the fixed tableNames array, never from outside
            // input.
            rs = st.executeQuery("Select * from " + tableNames[tableNum]);
/*
* Iterate through the resultset, and count the number of rows
*/
            lw.logMessage("Client " + myID + " - Reading result set");
            while (rs.next()) rowCount++;
/*
* Close the resultset
*/
            lw.logMessage("Client " + myID + " - Closing result set");
            rs.close();
/*
* Rollback the transaction
*/
            lw.logMessage("Client " + myID + " - Rolling back transactions");
            // Nothing was written, so the rollback only ends the read transaction and lets go of
            // whatever it holds.
            con.rollback();
/*
* Close the connection
*/
            lw.logMessage("Client " + myID + " - Closing connection");
            con.close();
            lw.logMessage("Client " + myID + " - Connection closed");
            }
/*
* Catch a SQLException
*/
        catch (SQLException ex)
	    {
            lw.logMessage("Client " + myID + " - SQL Exception caught:");
            lw.logMessage("Client " + myID + " - SQLState:   " + ex.getSQLState());
            lw.logMessage("Client " + myID + " - Message:    " + ex.getMessage());
            lw.logMessage("Client " + myID + " - Error code: " + ex.getErrorCode());
	    System.out.println("Error code: " + ex.getErrorCode());
            }
/*
* Catch any other Exception
*/
        catch (Exception excp)
	    {
            excp.printStackTrace();
            }
        }
    }
