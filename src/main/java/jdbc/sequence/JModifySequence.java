/*
 * Each thread reads and validates its arguments, opens one connection that it keeps for the whole
 * run, and inserts actionNumber rows into the configured table. The first column of each row comes
 * from pub.dba1seq.nextval. Threads in one JVM take turns inserting by holding the static lock,
 * and each thread pauses after every insert. A failed insert is retried once; a second failure, or
 * any argument or connection error, ends the JVM with one of the exit codes below.
 */
package jdbc.sequence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;

/** 
 * JModifySequence - insert rows into a table using
 * pub.dba1seq.nextval.
 * This can be done from one to many instances of the JVM 
 * at the same time for the same table.  The number of 
 * inserts is specified by the actionNumber argument.  
 *
 * Arguments:
 *   username      username for DB connection
 *   password      password for DB connection 
 *   tablename     full name of tablename (owner.tablename)
 *   dbname        logical DB name for DB
 *   host          host of the DB server
 *   service       port number or service name of the DB server
 *   actionNumber  number of inserts 
 *   
 */
public class JModifySequence extends ThreadParent{
    /**
     * Exit codes passed to System.exit: 1 for bad arguments, 2 for connection open or close
     * problems, 3 for an insert that fails twice.
     */
    public static final int INVALID_ARGUMENT_EXCEPTION = 1;
    public static final int DATABASE_CONNECTION_EXCEPTION = 2;
    public static final int SQL_EXCEPTION = 3;
    public static final int UNKNOWN_EXCEPTION = 4;
    private Connection connection = null;
    private PreparedStatement preparedStatement = null;
    /**
     * Static, so all instances in the JVM share it and their inserts run one at a time.
     */
    public static final Integer lock = new Integer(0); 
    private String username = null;
    private String password = null;
    private String dbname = null;
    private String tablename = null;
    private String hostname = null;
    private String service = null;
    private String actionNumber = null;
    private int iActionNumber;
    /**
     * Loop index for run; also used in the per-row log message.
     */
    private int insertCounter;
    
    /**
     * Using argList, get all of the parameters should be contained
     * on the class.
     */
    private void getArguments()
    {
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
        tablename = (String)argList.get("tablename");
        actionNumber = (String)argList.get("actionNumber");    
        
        // Default of one insert when actionNumber is absent.
        iActionNumber = 1;
        
        logMessage("From getArguments: \n" + 
                   "Username: " + username + " \n" +
                   "Password: " + (password == null ? null : "********") + " \n" +
                   "dbname: " + dbname + " \n" +
                   "tablename: " + tablename + " \n" +
                   "host: " + hostname + " \n" +
                   "Service: " + service + " \n" +
                   "Action Number: " + actionNumber  + "\n" +
                   "ThreadID: " + threadID + "\n");
        
        if (actionNumber != null)
        {
           // getNumericValue ends the JVM on non-numeric text, so iActionNumber is only ever a
           // parsed integer or the default.
           iActionNumber = getNumericValue(actionNumber, "actionNumber");
        }
    }
    
    /** 
     * Get numeric value from string
     *
     * @param stringValue string representing numeric value
     * @param stringType  description of value
     * @return            integer value
     */
    private int getNumericValue(String stringValue, String stringType)
    {
        int iValue = 0;
        
        try
        {
           // parseInt accepts a sign, e.g. "0" or "-2" gives a loop in run that inserts nothing.
           iValue = Integer.parseInt(stringValue);
        }
        catch (NumberFormatException nfe)
        {
           logMessage("Thread " + threadID + " unable to translate " + stringType +
                           ": " + stringValue);
           System.exit(INVALID_ARGUMENT_EXCEPTION);
        }    
        
        return iValue;
    }
    /**
     * Validate arguments and ensure they exist
     */
    private void validateArguments()
    {
        String errorString = null;
        
        // Unlike dbname, host and service, which are compared with the empty string, tablename is
        // tested for null.
        if (username == null || password == null || 
            tablename == null || dbname.equals("") || 
            hostname.equals("") || service.equals(""))
        {
            errorString = "JModifySequence - missing parameters:";
            if (username == null)
                errorString = errorString + " username";
            if (password == null)
                errorString = errorString + " password";
            if (tablename == null)
                errorString = errorString + " tablename";
            if (dbname.equals(""))
                errorString = errorString + " dbname";
            if (hostname.equals(""))
                errorString = errorString + " hostname";
            if (service.equals(""))
                errorString = errorString + " service";
            
            logMessage(errorString);
            System.exit(INVALID_ARGUMENT_EXCEPTION);
        }
        else
        {
            logMessage("Username: " + username);
            logMessage("Password: ********");
            logMessage("Database: " + dbname);
            logMessage("Tablename: " + tablename);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Thread: " + threadID);    
        }
    }
    /** 
     * Create a connection to the database
     */
    public void getConnection(){

		String URL, driver;
                URL = null;

                // A numeric service is a port number; anything else is a service name
                try {
                    Integer.parseInt(service);
                    URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
                } catch (NumberFormatException nfe) {
                    URL = "jdbc:datadirect:openedge://" + hostname + ":-1;" + 
                          "databaseName=" + dbname + ";serviceName=" + service; }

		driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

		try
		{
			// Loading the driver class registers it with DriverManager before getConnection
			// resolves the URL.
			Class.forName(driver);

			connection = DriverManager.getConnection(URL, username, password);
		}
		catch (SQLException sqle) {
            logMessage("SQL Exception on creating connection");
            logMessage("SQL State: " +  sqle.getSQLState());
            logMessage("SQL Message: " +  sqle.getMessage());
            logMessage("Error Code: " + sqle.getErrorCode());
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        } catch(ClassNotFoundException cnfe) {
            logMessage("Unable to register the JDBC driver");
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        } catch(Exception e){
            logMessage("Found unknown exception while creating a connection");
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        }
		logMessage("Successfully created a connection to " + dbname);
	}
    
    /** 
     * Clean up connection and statement
     */
    private void cleanUpConnections()
    {
        logMessage("Entering close connection");
        
        try
        {   
            // preparedStatement holds the statement from the most recent insertRow call.
            preparedStatement.close();
            connection.close();
        }
        catch (SQLException sqle)
        {
            logMessage("Could not clean up connections");
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        }
        logMessage("Exiting close connection");
    }
    
    /** 
     * Insert a row of data using pub.dba1seq.nextval, retrying once
     * on failure.
     */
    public void insertRow()
    {
         logMessage("Entering insert row threadID: " + threadID);
         
         // VALUES gives four values by position: the next pub.dba1seq value, then the fixed name,
         // 30 and 'M'.
         String insertString = "INSERT INTO " + tablename + 
                               " VALUES(pub.dba1seq.nextval, 'Bob Smith'," +
                               "30, 'M')"; 
                                
         try
         {
            preparedStatement = connection.prepareStatement(insertString);
            preparedStatement.executeUpdate();
         }
         catch (SQLException sqle)
         {
            logMessage("Thread " + threadID + " encountered an SQL Exception on insert" +
                       " Trying insert one more time...");
            logMessage("SQL State: " +  sqle.getSQLState());
            logMessage("SQL Message: " +  sqle.getMessage());
            logMessage("Error Code: " + sqle.getErrorCode());
            logMessage("Try Insert again");
        // The retry prepares the same statement again on the same connection; a second failure
        // ends the JVM with code 3.
        try
        {
            preparedStatement = connection.prepareStatement(insertString);
            preparedStatement.executeUpdate();
         }
         catch (SQLException sqle2)
         {
            logMessage("Thread " + threadID + " encountered an SQL Exception on second attempt at insert" +
                       " Exiting...");
            logMessage("SQL State: " +  sqle2.getSQLState());
            logMessage("SQL Message: " +  sqle2.getMessage());
            logMessage("Error Code: " + sqle2.getErrorCode());
            System.exit(SQL_EXCEPTION);
         } 
         }
         logMessage("Exiting insert row threadID: " + threadID);
    }  
    
    @Override
    public void run()
    {
        getArguments();
        validateArguments();
        // One connection serves every insert, opened before the loop and closed after it.
        getConnection();
        
        for (insertCounter = 0; insertCounter < iActionNumber; insertCounter++)
        {
            // Only the insert runs under the lock; the log message and pause that follow run
            // outside it, so other threads can insert in the meantime.
            synchronized (lock)
            {
               insertRow();
            }   
            logMessage("Thread " + threadID + " Inserted row " + insertCounter);
            pause();     
        }  
        // Closes the statement and connection once all inserts finish.
        cleanUpConnections();
    }
    
}
