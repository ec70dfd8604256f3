/*
 * Each thread reads and validates its arguments, then runs iActionNumber rounds. In each round it
 * joins the shared Rendezvous, opens a connection while holding the JVM-wide lock, creates
 * iSequenceNumber sequences from randomly chosen option sets, closes the connection and waits at
 * the rendezvous. When dropSequence is "true" it reconnects and drops that round's sequences by
 * the names recorded in sequenceNameArray, then resets the array and leaves the rendezvous.
 * Sequence names join a fixed prefix, a time-and-random fragment and the thread ID, so names from
 * concurrent threads and JVMs stay distinct.
 */
package jdbc.sequence;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/** 
 * JAddDropSequence - Creates, and optionally drops, sequences 
 * concurrently from applications.  This can be done from one to 
 * many instances of the JVM at the same time for the same sequence. 
 * The number of sequences created per round is specified when you
 * invoke the class (sequenceNumber).
 *
 * Arguments:
 *   username       username for DB connection
 *   password       password for DB connection
 *   dbname         logical DB name for DB
 *   host           host of the DB server
 *   service        port number or service name of the DB server
 *   actionNumber   number of times to create/drop sequences
 *   sequenceNumber number of sequences to create per actionNumber
 *   dropSequence   "true" to drop the created sequences each round
 *   
 */
public class JAddDropSequence  extends ThreadParent{
    /**
     * Static, so every instance in the JVM shares one Rendezvous; each round in run pairs a join()
     * with a leave().
     */
    static Rendezvous syncPoint = new Rendezvous();
    /**
     * Exit codes passed to System.exit: 1 for bad arguments, 2 for connection open or close
     * problems, 3 for failed SQL statements, 4 for other failures during sequence-table cleanup.
     */
    public static final int INVALID_ARGUMENT_EXCEPTION = 1;
    public static final int DATABASE_CONNECTION_EXCEPTION = 2;
    public static final int SQL_EXCEPTION = 3;
    public static final int UNKNOWN_EXCEPTION = 4;
    private Connection connection = null;
    private PreparedStatement preparedStatement = null;
    private ResultSet resultSet = null;
    /**
     * Static, so all instances synchronize on the same object; within one JVM only one thread at a
     * time runs a create phase or a drop phase.
     */
    public static final Integer lock = new Integer(0); 
    /**
     * Supplies both the random part of each sequence name and the choice of option string in
     * addSequence.
     */
    private SecureRandom random = new SecureRandom();
    private String username = null;
    private String password = null;
    private String dbname = null;
    private String hostname = null;
    private String service = null;
    private String actionNumber = null;
    private String sequenceNumber = null;
    private String dropSequence = null;
    private int iActionNumber;
    private int iSequenceNumber;
    /**
     * Index of the next free slot in sequenceNameArray; addSequence advances it only after a
     * successful create, and run resets it to 0 every round.
     */
    private int sequenceCounter; 
    /**
     * Names created in the current round, in creation order; dropSequence reads them back by
     * index.
     */
    public String [] sequenceNameArray;
    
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
        actionNumber = (String)argList.get("actionNumber");
        sequenceNumber = (String)argList.get("sequenceNumber");
        dropSequence = (String)argList.get("dropSequence");    
        
        // Default of one round when actionNumber is absent; iSequenceNumber has no default and
        // stays 0, so without sequenceNumber each round creates and drops nothing.
        iActionNumber = 1;
        
        // The password is logged only as asterisks, or as null when it was not supplied.
        logMessage("From getArguments: \n" + 
                   "Username: " + username + " \n" +
                   "Password: " + (password == null ? null : "********") + " \n" +
                   "dbname: " + dbname + " \n" +
                   "host: " + hostname + " \n" +
                   "Service: " + service + " \n" +
                   "Action Number: " + actionNumber  + "\n" +
                   "Sequence Number: " + sequenceNumber + "\n" +
                   "Drop Sequence: " + dropSequence + "\n");
        
        if (actionNumber != null)
        {
           // getNumericValue ends the JVM on non-numeric text, so execution continues past here
           // only with a parsed integer.
           iActionNumber = getNumericValue(actionNumber, "actionNumber");
        }
        
        if (sequenceNumber != null)
        {
           iSequenceNumber = getNumericValue(sequenceNumber, "sequenceNumber");
        }
    
    }
    
    /**
     * Validate arguments and ensure they exist
     */
    private void validateArguments()
    {
        String errorString = null;
        
        // username and password are tested for null, while dbname, host and service are tested
        // against the empty string.
        if (username == null || password == null || 
            dbname.equals("") || hostname.equals("") || service.equals(""))
        {
            // Each missing item is appended in turn, e.g. a missing username and service give
            // "JAddDropSequence - missing parameters: username service".
            errorString = "JAddDropSequence - missing parameters:";
            if (username == null)
                errorString = errorString + " username";
            if (password == null)
                errorString = errorString + " password";
            if (dbname.equals(""))
                errorString = errorString + " dbname";
            if (hostname.equals(""))
                errorString = errorString + " hostname";
            if (service.equals(""))
                errorString = errorString + " service";
            
            logMessage(errorString);
            // This exit happens before run joins the rendezvous, so no leave() is called here.
            System.exit(INVALID_ARGUMENT_EXCEPTION);
        }
        else
        {
            logMessage("Username: " + username);
            logMessage("Password: ********");
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Thread: " + threadID);    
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
           // parseInt accepts a sign, e.g. actionNumber "-3" parses to -3 and the round loop in
           // run then never executes.
           iValue = Integer.parseInt(stringValue);
        }
        catch (NumberFormatException nfe)
        {
           System.err.println("Thread " + threadID + " unable to translate " + stringType +
                           ": " + stringValue);
           logMessage("Unable to translate " + stringType + ": " + stringValue);
           // leave() is called before exiting, mirroring the leave() that ends each round in run.
           syncPoint.leave();
           System.exit(INVALID_ARGUMENT_EXCEPTION);
        }    
        
        return iValue;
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
                    "databaseName=" + dbname + ";serviceName=" + service;
                } 

		driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
		try
		{
			// Loading the driver class registers it with DriverManager, which getConnection then
			// uses to resolve the URL.
			Class.forName(driver);
			// Connects with the username and password read in getArguments.
			connection = DriverManager.getConnection(URL, username, password);
		}
		catch (SQLException sqle) {
            System.err.println("SQL Exception on creating connection");
            logMessage("SQL Exception on creating connection");
            logMessage("SQL State: " +  sqle.getSQLState());
            logMessage("SQL Message: " +  sqle.getMessage());
            logMessage("Error Code: " + sqle.getErrorCode());
            // Each catch logs the failure, calls leave() and ends the JVM with code 2.
            syncPoint.leave();
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        } catch(ClassNotFoundException cnfe) {
            logMessage("Unable to register the JDBC driver");
            syncPoint.leave();
            System.exit(DATABASE_CONNECTION_EXCEPTION);
            
        } catch(Exception e){
            logMessage("Found unknown exception while creating a connection");
            syncPoint.leave();
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        }	logMessage("Successfully created a connection to " + dbname);
	}
    
    
    /** 
     * Clean up connection and statement
     */
    private void cleanUpConnections()
    {
        logMessage("Entering close connection");
        
        try
        {   
            // preparedStatement is still null until a first statement is prepared, e.g. when a
            // round creates no sequences, so it is tested before close; the connection comes from
            // getConnection, which run calls first.
            if (preparedStatement != null)
                preparedStatement.close();
            connection.close();
        }
        catch (SQLException sqle)
        {
            logMessage("Could not clean up connections");
            syncPoint.leave();
            System.exit(DATABASE_CONNECTION_EXCEPTION);
        }
        logMessage("Exiting clean up connections");
    }
    
    
    /** 
     * Returns field argNum of a semicolon-separated argument
     * string ("val1;val2;...").
     */    
    private String getArg(String args, int argNum)
    {
        // Example: "pub.dba1sequence;1;1;;;true;4" splits into seven fields, indexes 0 to 6, with
        // empty strings for the blank ones; split drops only trailing empty fields, and each
        // option string in addSequence ends with a count.
        String []result = args.split(";");
        
        return result[argNum];
    }
    
    /** 
     * Returns a unique identifier string. 
     */
    private  String getUniqueIdentifier() {

        // Random part of key; concatenate to time str
        String key = System.currentTimeMillis() + Integer.toOctalString(random.nextInt());
        // With a 13-digit millisecond count, indexes 7 to 16 are the last six time digits followed
        // by the first four octal digits, giving a 10-character fragment.
        return key.substring(7, 17);
   }
    
    
    
    /** 
     * Creates a CREATE SEQUENCE statement from an argument string
     * (name;start;increment;min;max;cycle;count).  Empty fields are
     * left out of the statement.
     */
    public String returnSQLSequence(String args)
    {
        // Field 6 counts the non-empty fields including the name, e.g.
        // "pub.dba1sequence;1;-1;-200;1;false;6" has the name plus five options.
        int parameterCount = Integer.parseInt(getArg(args, 6));
       
        StringBuffer newSequence = new StringBuffer();
        String sequenceName;

        // Creating first line of sequence
        newSequence.append("CREATE SEQUENCE ");
        
        // Get threadID from thread ID string for sequence name
        String threadName = threadID.toString().trim();
        // Example name: "pub.dba1sequence_" plus the 10-character fragment plus "_" and the thread
        // ID.
        sequenceName = getArg(args, 0) + "_" + getUniqueIdentifier() + 
                           "_" + threadName;
        // The name is stored at the current slot so the drop phase can find it; addSequence
        // advances sequenceCounter after the create succeeds.
        sequenceNameArray[sequenceCounter] = sequenceName;
        newSequence.append(sequenceName);
        
        // Options go on a new line unless only the name is given
        if (parameterCount != 1)
            newSequence.append("\n");
        
        // Add start value
        String startWith = getArg(args, 1);
        // Each present option lowers parameterCount, and the separator is skipped once it reaches
        // 1, i.e. after the last option. Trace "pub.dba1sequence;1;1;;;true;4": 4 to 3 after START
        // WITH 1 plus separator, 3 to 2 after INCREMENT BY 1 plus separator, min and max skipped,
        // 2 to 1 after CYCLE with no separator.
        if (!startWith.equals(""))
        {
            newSequence.append("START WITH " + startWith);    
            parameterCount = parameterCount - 1; 
            if (parameterCount != 1)
                newSequence.append(this.addCommaCRLF()); 
        }
        
        // Add increment by value.  Example: Increment by 2
        String incrementBy = getArg(args, 2);
        
        if (!incrementBy.equals(""))
        {
            newSequence.append("INCREMENT BY " + incrementBy);
            parameterCount = parameterCount - 1;
            if (parameterCount != 1)
                newSequence.append(this.addCommaCRLF());
        }
       
       // Add minimum value of the sequence
       String minValue = getArg(args, 3);
       if (!minValue.equals(""))
       {
           newSequence.append("MINVALUE " + minValue);
           parameterCount = parameterCount - 1;
           if (parameterCount != 1)
               newSequence.append(this.addCommaCRLF());
       }
       
       // Add maximum value of the sequence
       String maxValue = getArg(args, 4);
       if (!maxValue.equals(""))
       {
           newSequence.append("MAXVALUE " + maxValue);
           parameterCount= parameterCount - 1;
           if (parameterCount != 1)
               newSequence.append(this.addCommaCRLF());
       }
       
       // Add cycle or nocycle
       // Example:  CYCLE
       // Example:  NOCYCLE
       String cycle = getArg(args, 5);
       if (!cycle.equals(""))
       {
           // Any non-empty value other than "true", such as "false", produces NOCYCLE.
           if (cycle.equals("true"))
              newSequence.append("CYCLE");
           else
              newSequence.append("NOCYCLE");
           parameterCount = parameterCount - 1;
           if (parameterCount != 1)
               newSequence.append(this.addCommaCRLF());
       }
       
       // For "pub.dba1sequence;;;;;;1" the count starts at 1, so the result is just "CREATE
       // SEQUENCE" and the name, with no newline.
       return newSequence.toString();
    }
    
    /** 
     * Returns the separator placed between sequence options.
     */
    public String addCommaCRLF()
    {
        // Placed between options: a comma, a space and a newline.
        return ", \n";
    }
    
    /** 
     * Add a randomly chosen sequence to the database.  Exits on
     * SQL failure.
     */
    public void addSequence()
    {
        logMessage("Entering add Sequence threadID: " + threadID + " Sequence Number: " +
                    sequenceCounter);
        
        // Each entry uses the name;start;increment;min;max;cycle;count layout that
        // returnSQLSequence parses.
        String[] sequenceString = {"pub.dba1sequence;1;1;1;200;true;6",
                                   "pub.dba1sequence;1;-1;-200;1;false;6",
                                   "pub.dba1sequence;1;1;;;true;4",
                                   "pub.dba1sequence;1;-100;;;false;4",
                                   "pub.dba1sequence;;;;;;1",
                                   "pub.dba1sequence;;-1;;;;2"};
        
        // Randomly select a value to get a sequence command
        
        int testVal = this.random.nextInt(5);
        
        // Besides building the statement, this call records the generated name in
        // sequenceNameArray[sequenceCounter].
        String sequenceResult = this.returnSQLSequence(sequenceString[testVal]);
        
        try
        {
           preparedStatement = connection.prepareStatement(sequenceResult);
           preparedStatement.executeUpdate();
        }
        catch (SQLException sqle)
        {
           logMessage("Thread " + threadID + " encountered an SQL Exception on creating " +
                      "sequence number " + sequenceCounter);
           logMessage("SQL State: " +  sqle.getSQLState());
           logMessage("SQL Message: " +  sqle.getMessage());
           logMessage("Error Code: " + sqle.getErrorCode());
           // A failed create ends the JVM with code 3 after leaving the rendezvous.
           syncPoint.leave(); 
           System.exit(SQL_EXCEPTION);	
        } 
        
        logMessage("Exiting add Sequence threadID: " + threadID + " Sequence Number: " +
                    sequenceCounter);
        // The counter advances only after a successful create, so after a full round it equals
        // iSequenceNumber and indexes 0 to iSequenceNumber-1 hold that round's names.
        sequenceCounter++;
    }
    
    /** 
     * Drop a sequence created by this thread.  Exits on SQL failure.
     */
    public void dropSequence(int sequenceNumber)
    {
        logMessage("Entering drop Sequence threadID: " + threadID + " Sequence Number: " +
                    sequenceNumber);
        
        // The parameter is an index into sequenceNameArray; the stored names already carry the
        // "pub." prefix from the option strings.
        String dropStatement = "DROP SEQUENCE " + sequenceNameArray[sequenceNumber]; 
        
        try
        {
           preparedStatement = connection.prepareStatement(dropStatement);
           preparedStatement.execute();
        }
        catch (SQLException sqle)
        {
           logMessage("Thread " + threadID + " encountered an SQL Exception on dropping " +
                      "sequence number " + sequenceNumber);
           logMessage("SQL State: " +  sqle.getSQLState());
           logMessage("SQL Message: " +  sqle.getMessage());
           logMessage("Error Code: " + sqle.getErrorCode());
           syncPoint.leave(); 
           System.exit(SQL_EXCEPTION);	
        }
        logMessage("Exiting drop Sequence threadID: " + threadID + " Sequence Number: " +
                   sequenceNumber);
    }
  
    /** 
     * Drop leftover dba1sequence sequences found in _sequence.
     */
    public void cleanUpSequenceTable()
    {
        logMessage("Entering clean up _sequence table threadID: " + threadID);
        
        // Counts names starting with dba1sequence; the names matched here carry no "pub." prefix,
        // which the drop statement below adds back.
        String countStatement = "SELECT COUNT(*) FROM pub.\"_sequence\" WHERE " +
                                "\"_seq-name\" LIKE 'dba1sequence%'";
        int sequenceCount = 0; 
        
        try
        {
           preparedStatement = connection.prepareStatement(countStatement);
           resultSet = preparedStatement.executeQuery();
           // COUNT(*) returns one row, so sequenceCount ends up holding the total.
           while (resultSet.next())
           {
               sequenceCount = resultSet.getInt(1);
               System.out.println("Number of sequences found: " + sequenceCount);
           }
        }
        catch (SQLException sqle)
        {
           System.err.println("Thread " + threadID + " encountered an SQL Exception on cleaning " +
                       "up lost sequences");           
           logMessage("Thread " + threadID + " encountered an SQL Exception on cleaning " +
                       "up lost sequences");
           logMessage("SQL State: " +  sqle.getSQLState());
           logMessage("SQL Message: " +  sqle.getMessage());
           logMessage("Error Code: " + sqle.getErrorCode());
           syncPoint.leave(); 
           System.exit(SQL_EXCEPTION);	
        }
        catch (Exception e)
        {
           logMessage("Other failure on cleanup");
           syncPoint.leave();
           System.exit(UNKNOWN_EXCEPTION);
        } 
        
String selectStatement = "SELECT \"_seq-name\" FROM pub.\"_sequence\" WHERE " +
                               "\"_seq-name\" LIKE 'dba1sequence%'";

System.out.println("QUERY: " + selectStatement );

// The name query and the drops run only when the count found at least one match; with zero, the
// method only logs and returns.
if (sequenceCount > 0)
        {
           logMessage("Found " + sequenceCount + " leftover sequences... cleaning up");
            
           try
           {
              preparedStatement = connection.prepareStatement(selectStatement);
              resultSet = preparedStatement.executeQuery();
              // Each matching name is dropped as soon as it is read, one DROP SEQUENCE per row.
              while (resultSet.next())
              {
                  String sequenceName = resultSet.getString(1);
                  System.out.println("Results: " + sequenceName);  
                  
                  String dropStatement = "DROP SEQUENCE pub." + sequenceName;
                  preparedStatement = connection.prepareStatement(dropStatement);
                  preparedStatement.execute();
              }
              resultSet.close();
           }
           catch (SQLException sqle)
           {
              logMessage("Thread " + threadID + " encountered an SQL Exception on " +
                         "cleaning up lost sequences");
              logMessage("SQL State: " +  sqle.getSQLState());
              logMessage("SQL Message: " +  sqle.getMessage());
              logMessage("Error Code: " + sqle.getErrorCode());
              syncPoint.leave(); 
              System.exit(SQL_EXCEPTION);	
           } 
        }
        logMessage("Exiting verify Sequence threadID: " + threadID);  
    }      
    
    /**
     * List the sequences in _sequence whose names end with this
     * thread's ID.
     */  
    public void verifySequence()
    {
        logMessage("Entering verify Sequence threadID: " + threadID);
        
        String threadName = threadID.toString().trim();
        
        // Matches names ending in "_" plus the thread ID, the suffix returnSQLSequence appends; in
        // LIKE the underscore matches any single character.
        String selectStatement = "SELECT \"_seq-name\" FROM pub.\"_sequence\" WHERE " +
                               "\"_seq-name\" LIKE '%_" + threadName + "'";
        
        try
        {
           preparedStatement = connection.prepareStatement(selectStatement);
           resultSet = preparedStatement.executeQuery();
           while (resultSet.next())
           {
               // Each matching name is printed; nothing is dropped or changed here.
               System.out.println("Results: " + resultSet.getString(1));
           }
           resultSet.close();
        }
        catch (SQLException sqle)
        {
           logMessage("Thread " + threadID + " encountered an SQL Exception on " +
                      "selecting sequences");
           logMessage("SQL State: " +  sqle.getSQLState());
           logMessage("SQL Message: " +  sqle.getMessage());
           logMessage("Error Code: " + sqle.getErrorCode());
           syncPoint.leave(); 
           System.exit(SQL_EXCEPTION);	
        } 
        logMessage("Exiting verify Sequence threadID: " + threadID);
    }
    
    @Override
    public void run()
    {
        int addCounter;
        int dropCounter;
        int totalCounter;
        
        // Arguments are read and validated before the rendezvous is joined.
        getArguments();
        validateArguments();
        // Sized for one round's names; re-created at the end of each round.
        sequenceNameArray = new String [iSequenceNumber];
        sequenceCounter = 0;
        
        threadID.toString().trim();
        
        for (totalCounter = 0; totalCounter < iActionNumber; totalCounter++)
        { 
            // Every round starts by joining the shared rendezvous and ends with leave().
            syncPoint.join();
            
            // Get connection and create sequences
            synchronized(lock)
            {
               // The create phase opens its own connection and closes it before the rendezvous,
               // while still holding the lock.
               getConnection();
               
               for (addCounter = 0; addCounter < iSequenceNumber; addCounter++)
               {
                  addSequence();
                  // pause() comes from ThreadParent and runs after each create while the lock is
                  // still held.
                  pause();
               }
               cleanUpConnections();
            }

            logMessage("Rendezvous number " + totalCounter);
            // Drops start only after this rendezvous call returns.
            syncPoint.rendezvous();
            // Only the exact string "true" turns on dropping; an absent argument means no drop.
            if ("true".equals(dropSequence))
            {
               synchronized(lock)
               {
                  // A new connection is opened because the create phase closed its own.
                  getConnection();
                  for (dropCounter = 0; dropCounter < iSequenceNumber; dropCounter++)
                  {
                     // Drops run in creation order over indexes 0 to iSequenceNumber-1.
                     dropSequence(dropCounter);
                  }
                  
                  cleanUpConnections();
               }
            }
            // A fresh array and a zeroed counter give the next round empty slots starting at index
            // 0.
            sequenceNameArray = new String [iSequenceNumber];
                 sequenceCounter = 0;
                 syncPoint.leave();
            }
        }
}
