package jdbc.onlineaibi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Class: JJDBCCrash.class
 * 
 * Description: Connects to an OpenEdge database and inserts, updates
 *              and deletes rows in a table, exiting with a discrete
 *              exit code when an error occurs.
 *
 *
 * Input attributes:
 *   -username user name to login to the DB
 *   -password password to login to the DB
 *   -dbname dbname of the DB to be connected
 *   -host hostname where the DB to be connected, default is localhost
 *   -service the service name or port number of the DB to be connected
 *   -tablename the name of the table in which rows are to be inserted
 *   -actionNumber how many actions to perform
 *   -rowNumber how many rows to add
 *   -spyon "true" to spy on the connection
 *   -writeNoteNum value passed as the w property of the URL (default 200)
 *   -stringLength length of the string created by makeRandomString() (default 25 characters)
 *
 **/

public class JJDBCCrash extends ThreadParent {

    // Error Exit Codes (discreet numbers for exceptions)
    public static final int INVALID_ARGUMENT_EXCEPTION = 1;   // Exception trying to read command line arguments
    /**
     * These codes are passed to System.exit, which ends the whole JVM and every thread in it, not
     * just this one.
     */
    public static final int DATABASE_CONNECTION_EXCEPTION = 2;   // Exception trying to connect to database
    public static final int SQL_EXCEPTION = 3;   // Exception from executing SQL statement
    public static final int UNKNOWN_EXCEPTION = 4;   // Unexpected exception
    private Connection connection = null;
    private PreparedStatement preparedInsert = null;
    private PreparedStatement preparedUpdate = null;
    private PreparedStatement preparedDelete = null;
    /**
     * All instances share this single lock, so each insert, update or delete from every thread
     * runs one at a time. The pause() between operations is taken outside the lock.
     */
    public static final Integer lock = new Integer(0);

    // command line argument values
    private String username = null;
    private String password = null;
    private String dbname = null;
    private String tablename = null;
    private String hostname = null;
    private String service = null;
    private String actionNumber = null;
    private String rowNumber = null;
    private String strSpyon = null;
    private String strStringLength = null;
    boolean spyon = false;
    private String writeNoteNum = null;

    // These iAction and iRow variables are used for number of iterations through a loop
    private int iActionNumber;
    private int iRowNumber;
    private int iActionCount = 0;
    private int iRowCount = 0;
    private int iStringLength;

    private Random randomGen = new Random();
    //**************************************************
    //Method: getArguments
    //Purpose:  get parameters and apply defaults
    //**************************************************
    private void getArguments()
    {
        // Get passed in arguments and assign them to the defined local variables
           username   = (String) argList.get("$username");
           password   = (String) argList.get("$password");
           dbname    = (String) argList.get("$dbname");
           hostname  = (String) argList.get("$host");
           service  = (String) argList.get("$service");
           tablename   = (String) argList.get("tablename");
           actionNumber  = (String) argList.get("actionNumber");
           rowNumber  = (String) argList.get("rowNumber");
           strSpyon  = (String) argList.get("spyon");
           strStringLength  = (String) argList.get("stringLength");
           writeNoteNum = (String) argList.get("writeNoteNum");

        // Only spy on the connection if the spyon argument is "true"
        if("true".equals(strSpyon) ){
            spyon = true;
        } else {
            spyon = false;
        }
        logMessage("From getArguments: \n" +
                "Username: " +  username+" \n" +
                "Password: ********" +" \n" +
                "dbname: " +   dbname +" \n" +
                "tablename: " + tablename +" \n" +
                "host: " +  hostname+" \n" +
                "Service: " + service+" \n" +
                "Action Number: " + actionNumber+"\n" +
                "Row Number: " + rowNumber+"\n" +
                "Spyon: " + strSpyon+"\n" +
                "String length: " + strStringLength+"\n" +
                "WriteNoteNum: " + writeNoteNum+"\n" +
                "ThreadID: " + threadID+"\n");

        // Set default values for iteration loops if they were not passed to
        // getArguments()
        iActionNumber = 1;
        iRowNumber = 1;
        iStringLength = 25;

        // Validate that string values for the next 3 arguments are numeric
        // and also set loop sizes for 3 loops

        if(actionNumber != null){
            iActionNumber = getNumericValue(actionNumber, "actionNumber");
        }

        if(rowNumber != null){
            iRowNumber = getNumericValue(rowNumber, "rowNumber");
        }

        if(strStringLength != null){
            iStringLength = getNumericValue(strStringLength, "String Length");
        }

        // The defaults for username, host, password and writeNoteNum are applied after the logging
        // above. As a result the log shows null for any of them that was omitted.
        if(username == null){
            username = System.getProperty("user.name");
        }

        if(hostname == null){
            hostname = new String("localhost");
        }

        if(password == null){
            password = new String("");
        }

        if(writeNoteNum == null) {
            writeNoteNum = new String("200");
        }

     }
     // End of method getArguments

     // Method to return integer value of arguments if they are valid, exit if not valid
     private int getNumericValue(String stringValue, String stringType){
         // A non-numeric value ends the JVM. Negative values are accepted and make the matching
         // loops run zero times.
         int iValue = 0;

         try {
                 iValue = Integer.parseInt(stringValue);
         }
          catch (java.lang.NumberFormatException nfe) {
                logMessage("Thread " + threadID + " unable to translate "
                           + stringType + ": " + stringValue);
                // This thread will never start up correctly
                System.exit(INVALID_ARGUMENT_EXCEPTION);

          }
          return iValue;
       }
     //**************************************************
     //Method: validateArguments
     //Purpose:  checks to see if valid values have been passed in
     //Parameters: none
     //**************************************************
     private void validateArguments(){

        // By this point getArguments has already filled in username and password, so only the
        // other checks can fail here.
        if(username == null || (password == null) ||
                (tablename == null) || (dbname.equals("")) ||
                (hostname.equals("")) || (service.equals(""))) {
                String errorString = "Missing parameters:";
                if(username == null) errorString += " username";
                if(password == null) errorString += " password";
                if(tablename == null) errorString += " tablename";
                if(dbname.equals("")) errorString += " dbname";
                if(hostname.equals("")) errorString += " hostname";
                if(service.equals("")) errorString += " service";
                logMessage(errorString);
                // This thread will never start up correctly
                System.exit(INVALID_ARGUMENT_EXCEPTION);
      }
      else { // Dump all of the passed in values if found to be valid
          logMessage("In Validate Arguments");
          logMessage("Username: " + username);
          logMessage("Password: ********");
          logMessage("Database: " + dbname);
          logMessage("Tablename: " + tablename);
          logMessage("Host:     " + hostname);
          logMessage("Service:  " + service);
          logMessage("Thread: " +  threadID);
      }
    }
     // End of method validateArguments


    //**************************************************
    //Method: getConnection
    //Purpose: connect to database using JDBC Driver
    //Parameters: none; uses hostname, service, dbname, username,
    //            password, writeNoteNum and spyon
    //**************************************************
    public void getConnection( ) {
        String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
        String URL = "";
        String task = "";


        // a numeric service is a port number, otherwise it is a service name
        try{
         // The parse only decides the URL form. A numeric service is used as the port. Otherwise
         // port -1 is sent and the value goes in serviceName. For example, service "5000" gives
         // host:5000, while a name gives host:-1;serviceName=name.
         Integer.parseInt(service);
         URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname +
         ";w=" + writeNoteNum;
       } catch ( java.lang.NumberFormatException nfe) {
         URL = "jdbc:datadirect:openedge://" + hostname + ":-1" +
         ";databaseName=" + dbname + ";serviceName=" + service +
         ";w=" + writeNoteNum;
        }

        // format spyon into connection string
        if (spyon) {
            // The spy wrapper encloses the whole URL in braces and writes its log to spy.log in
            // the working directory.
            URL = "jdbc:spy:{" + URL + "}log=(file)spy.log";
        }


// Register Driver using Class.forName
        try {
            task = "Register Driver.";
            Class.forName(driver);
            connection = DriverManager.getConnection(URL, username, password);
        }
        catch (SQLException sqle) {
            logMessage("SQL Exception on creating connection");
            logMessage("SQL State: " + sqle.getSQLState());
            logMessage("SQL Message: " + sqle.getMessage());
            logMessage("Error Code: " + sqle.getErrorCode());
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        }
        catch (ClassNotFoundException cnfe) {
            logMessage("Unable to " + task);
            logMessage("URL: " + URL);
            logMessage(cnfe.toString());
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        }
        catch (Exception e) {
            logMessage("Found unknown exception while creating a connection");
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        }
        logMessage("Successfully created a connection to " + dbname);
    }


     //**************************************************
     //Method: cleanUpConnections
     //Purpose:  clean up all Connections, Statements, etc
     //Parameters:connection, Statements all instance variables
     //           none are passed in
     //**************************************************
     private void cleanUpConnections(){
         logMessage("Entering close connection");

         // Attempt to clean up all prepared statements and connections
         try {
             // Statements are closed before the connection. The first failure exits the JVM, so
             // anything later in the list is left open.
             if(preparedInsert != null) preparedInsert.close();
             if(preparedUpdate != null) preparedUpdate.close();
             if(preparedDelete != null) preparedDelete.close();
             if(connection != null) connection.close();
         }
         catch(SQLException sqle){
             logMessage("Could not clean up connections");
             // This thread is now useless so exit
             System.exit(DATABASE_CONNECTION_EXCEPTION);
         }
         logMessage("Exiting close connection");
     }

    //**************************************************
    //Method: makeRandomString
    //Purpose:  create a string of random characters
    //          a-z, A-Z, 0-9 of the specified length
    //Parameters:  stringLength: length of the string
    //**************************************************
    private String makeRandomString(int stringLength)
    {
        int i;
        int stridx;
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";

        for (i = 0; i < stringLength; i++) {

            // pick a random character from randomChars
            stridx = this.randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }

        return(returnVal);
      }
     //**************************************************
     //Method: prepareStatements
     //Purpose:  this method is called once from run() before
     //          the rows are processed
     //Parameters: none
     //Assumptions:  the three prepared statements are prepared once and then used
     //              over again
     //**************************************************
     private void prepareStatements() {
       String message = "";
       // The table must take four values in this order: thread id, action count, row count and
       // random string. The update and delete statements rely on columns named idNumber,
       // actionCount, rowKount and randomString.
       String insertString = "INSERT INTO " + tablename + " VALUES(?,?,?,?)";
       logMessage("INSERT STRING: " + insertString);
       String updateString = "Update " + tablename + " " +
                             "SET randomString = ? " +
                             "WHERE idNumber = ? " +
                             "AND actionCount = ? " +
                             "AND rowKount = ?";
      logMessage("UPDATE STRING: " + updateString);
      String deleteString = "DELETE FROM " + tablename + " " +
                            "WHERE idNumber = ? " +
                            "AND actionCount = ? " +
                            "AND rowKount = ?";

     logMessage("DELETE STRING: " + deleteString);
  // prepare the insert, update and delete statements
     try {

         message = " Preparing Insert";
         preparedInsert =
               connection.prepareStatement(insertString);

         message = " Preparing Update";
         preparedUpdate =
               connection.prepareStatement(updateString);

         message = " Preparing Delete";
         preparedDelete =
               connection.prepareStatement(deleteString);
     }
     catch (SQLException sqle) {
         logMessage("Thread " + threadID + " encountered an SQL Exception on" + message);
         logMessage("SQL State: " + sqle.getSQLState());
         logMessage("SQL Message: " + sqle.getMessage());
         logMessage("Error Code: " + sqle.getErrorCode());
         // This thread is now useless so exit
         System.exit(SQL_EXCEPTION);
        }
    }
     // End of method prepareStatements
//**************************************************
//Method: INSERT FUNCTION
//Parameters: none; uses the action counter and row counter
//Purpose:  insert a row into the table
//**************************************************
    public void insertRow()
    {
       logMessage("Entering insert row threadID: " + threadID);

       // do the insert
       try {
           // Convert threadID into integer
           int newThreadID = Integer.parseInt(threadID.trim());

           preparedInsert.setInt(1,newThreadID);
           preparedInsert.setInt(2,iActionCount);
           preparedInsert.setInt(3,iRowCount);
           preparedInsert.setString(4,makeRandomString(iStringLength));
           // No call in this class changes auto-commit, so whether each change persists is left to
           // the connection's default.
           preparedInsert.executeUpdate();
       }
       catch(SQLException sqle) {
           logMessage("Thread " + threadID + " encountered an SQL Exception on insert");
           logMessage("SQL State: " + sqle.getSQLState());
           logMessage("SQL Message: " + sqle.getMessage());
           logMessage("Error Code: " + sqle.getErrorCode());
           // if I get an error just dump out of this thread
           System.exit(SQL_EXCEPTION);
       }
       logMessage("Exiting insert row threadID: " + threadID);
    }
    /**************************************************
     * Method: UPDATE FUNCTION
     * Parameters: none; uses the thread id, action counter and row counter
     * Purpose:  update the random string of a row in the table
     */
    public void modifyRow()
    {
        logMessage("Entering update row threadID: " + threadID);

       // do the update
        try {
            // Convert threadID into integer
            int newThreadID = Integer.parseInt(threadID.trim());

            // Each row keeps its key but receives a new random string. If no row matches the key,
            // nothing is updated.
            preparedUpdate.setString(1,makeRandomString(iStringLength));
            preparedUpdate.setInt(2, newThreadID);
            preparedUpdate.setInt(3,iActionCount);
            preparedUpdate.setInt(4,iRowCount);
            preparedUpdate.executeUpdate();
       }
        catch(SQLException sqle) {
            logMessage("Thread " + threadID + " encountered an SQL Exception on modify");
            logMessage("SQL State: " + sqle.getSQLState());
            logMessage("SQL Message: " + sqle.getMessage());
            logMessage("Error Code: " + sqle.getErrorCode());
            System.exit(SQL_EXCEPTION);
        }
        logMessage("Exiting update row threadID: " + threadID);
    }
    /**************************************************
     * Method: DELETE FUNCTION
     * Parameters: none; uses the thread id, action counter and row counter
     * Purpose:  delete a row in the table
     * Assumption: if idNumber, action counter, row counter not found
     * nothing happens
     */
    public void deleteRow()
    {
        logMessage("Entering delete row threadID: " + threadID);
        // do the delete
        try {
           // Convert threadID into integer
           int newThreadID = Integer.parseInt(threadID.trim());


           preparedDelete.setInt(1,newThreadID);
           preparedDelete.setInt(2,iActionCount);
           preparedDelete.setInt(3,iRowCount);
           preparedDelete.executeUpdate();
        }
        catch(SQLException sqle) {
           logMessage("Thread " + threadID + " encountered an SQL Exception on delete");
           logMessage("SQL State: " + sqle.getSQLState());
           logMessage("SQL Message: " + sqle.getMessage());
           logMessage("Error Code: " + sqle.getErrorCode());
           System.exit(SQL_EXCEPTION);
        }
        logMessage("Exiting delete row threadID: " + threadID);
    }

    public void run() {
        // Just call the methods here, the order is this:
        // get Arguments
        // validate Arguments
        // get connections
        // then perform the 3 actions:
        // insertActions, modifyActions, deleteActions
        // clean up connections
        getArguments();
        validateArguments();
        getConnection();
        prepareStatements();

        // do a loop for the insert rows
        iActionCount = 0;

        // The loops insert iActionNumber times iRowNumber rows. For example, 2 actions and 4 rows
        // insert 8 rows, with action 0..1 and row 0..3 for each thread id.
        while(iActionCount < iActionNumber){
            iRowCount = 0;

            while(iRowCount < iRowNumber){
                synchronized (lock) {
                insertRow();
                }
                pause();
                iRowCount++;

            } // end of inner loop
            iActionCount++;
        } // end of outer loop


        // do a loop for the modify rows
        iActionCount = 0;

        // The update pass visits exactly the same keys as the insert pass, in the same order.
        while(iActionCount < iActionNumber){
            iRowCount = 0;

            while(iRowCount < iRowNumber){
                synchronized (lock) {
                modifyRow();
                }
                pause();
                iRowCount++;

            } // end of inner loop
            iActionCount++;
        } // end of outer loop
        // do a loop for the delete rows, deleting the last quarter of each action's rows
        int deleteRows = (int) Math.round (iRowNumber * 0.75);
        iActionCount = 0;

        while(iActionCount < iActionNumber){
            iRowCount = deleteRows;

            while(iRowCount < iRowNumber){
                synchronized (lock) {
                deleteRow();
                }
                pause();
                iRowCount++;

            } // end of inner loop
            iActionCount++;
        } // end of outer loop
        // This is reached only when every step succeeded, because any SQL failure has already
        // ended the JVM.
        cleanUpConnections();
  } // end of run

} // end of class
