/*
 * Loads a three-level parent, child and grandchild hierarchy into the tables named by parent,
 * child and grandchild. run() parses the three loop counts and TIL, checks the required
 * parameters, connects with autocommit off and prepares one insert per table. Each parent and
 * child takes a number from a static counter under its own lock, builds a unique name from it,
 * inserts the row, commits, then looks the row up by that name to get the key the database
 * assigned, which links the rows one level down. Every insert is committed at once, so work done
 * before a failure stays stored.
 */
package jdbc.thread;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class pdworkset extends ThreadParent
{
    /**
     * Counters shared by all pdworkset threads in the JVM; salesrcount numbers parent rows and
     * namecount numbers child rows, both giving 1 on first use.
     */
    static int namecount = 0;
    static int salesrcount = 0;
    
    /* 
    Declare Sync which will be shared by all threads, which
    would help generating unique id's for Salesrep and Customer
    */
    static Integer syncCustomer = new Integer(0);
    /**
     * Static and never reassigned, so every thread locks the same object; syncSalesR guards
     * salesrcount and syncCustomer guards namecount.
     */
    static Integer syncSalesR = new Integer(0);
       
    
    
    /**
     * One generator per thread object; makeRandomString draws every character from it.
     */
    private Random randomGen = new Random();
    /* Generate a random string of with desired length */
    private String makeRandomString(int len)
        {
 		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";       
                String returnVal = "";
   		
 		for(int i = 0; i< len; i++)
 		{
  			// nextInt(62) yields 0 to 61, so each of the 62 characters is equally likely; a len of
  			// 0 or less returns an empty string.
  			int stridx = randomGen.nextInt(randomChars.length());
  			returnVal += randomChars.charAt(stridx);
 		}
		
 		return returnVal;
        }
    public void run()
    {
        String username  = null;
        String password  = null;
        String hostname  = null;
        String service   = null;
        String dbname    = null;
        String parent    = null;
        String child	 = null;
        String grandchild = null;
        String til = null;
        String commitText = null;
        String parentloopText = null;
        String childloopText = null;
        String grandchildloopText = null;
        String Salesname = null;
        String Custname = null;
        Connection con = null;
        ResultSet rs = null;
        Statement st = null;
        PreparedStatement pst1 = null;
        PreparedStatement pst2 = null;
        PreparedStatement pst3 = null;
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int parentloop = 0;
        int childloop = 0;
        int grandchildloop = 0;
        boolean commitFlag = false;
        String stmtText1 = "";
        String stmtText2 = "";
        String stmtText3 = "";
        String phase = "";
        String parmTranslated = "";
        // cursalesrep and curcustomer start at 0 and keep their previous value whenever a key
        // lookup finds no row.
        int i=0,j=0,k=0,salesid=0,personid=0,cursalesrep=0,curcustomer=0;
        
        /* Retrieve general parameter values */
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname   = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service  = (String)argList.get("$service");

        parent	  	     = (String)argList.get("parent");
        parentloopText 	 = (String)argList.get("parentloop");
        child	  	   	 = (String)argList.get("child");
        childloopText 	 = (String)argList.get("childloop");
        grandchild       = (String)argList.get("grandchild");
        grandchildloopText = (String)argList.get("grandchildloop");
        til 	  	   	 = (String)argList.get("TIL");
        commitText       = (String)argList.get("commit");

        try
		{
			// parmTranslated is set before each parse so the catch block can name the count that
			// failed, e.g. childloop=x logs Unable to translate childloop value.
			parmTranslated = "parentloop";
			if(parentloopText != null)
				parentloop = Integer.parseInt(parentloopText);
			parmTranslated = "childloop";
			if(childloopText != null)
				childloop = Integer.parseInt(childloopText);
			parmTranslated = "grandchildloop";
			if(grandchildloopText != null)
				grandchildloop = Integer.parseInt(grandchildloopText);
		}
		catch(NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}
		
		// Any commit value, whatever its text, sets commitFlag, which is logged below.
		if(commitText != null)
			commitFlag = true;
		
		// Mapping null to empty makes the equalsIgnoreCase calls safe and sends a missing TIL to
		// the default branch; any other unknown code ends the thread before it connects.
		if(til == null)
			til = "";
		if(til.equalsIgnoreCase("RU"))
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if(til.equalsIgnoreCase("RC"))
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else if(til.equalsIgnoreCase("RR"))
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else if(til.equalsIgnoreCase("S"))
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else if(!til.equals("")) // Did the user explicitly provide a TIL definition?
		{ // Invalid TIL value specified
			System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		}
		else // Assume that the user just forgot to provide a TIL value
		{ // Defaulting to read uncommitted
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		/* Check to see if all required parameters have been provided */
		if((!username.equals("")) && (!dbname.equals("")) && (!hostname.equals("")) && (!service.equals("")) && (parent != null) && (child != null) && (grandchild != null))
		{
			/* Handle default value for parentloop and childloop and grandchildloop */
			if(parentloop == 0)
			{
                            // A count of 0, given or absent, becomes 10 parents; with the defaults
                            // of 3 children and 5 grandchildren one thread writes 10*(1+3*(1+5)) =
                            // 190 rows.
                            logMessage("parentloop is not specified - assuming loop 10 times");
                                parentloop = 10;
			}

			if(childloop == 0)
			{
                            logMessage("childloop is not specified - assuming 3");
                                childloop = 3;
			}

			if(grandchildloop == 0)
			{
                               logMessage("grandchildloop is not specified - assuming 5");
                               grandchildloop = 5;
			}

			logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);

            logMessage("Primary parent table: " + parent);
            logMessage("child table: " + child);
 	    logMessage("granchild table: " + grandchild);
            
            logMessage("Commit: " + commitFlag);
			
			
			try
			{
				/* Instantiate the Progress JDBC driver */
				String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
				String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;
				// Loading the class lets the driver register with DriverManager; if the class is
				// absent, ClassNotFoundException goes to its own handler below.
				Class.forName(driver);

				phase = "creating connection";
				con = DriverManager.getConnection(URL, username, password);
				
				/* Set the transaction isolation level */
				con.setTransactionIsolation(isolationLevel);
				
				/* Turn off autocommit */
				con.setAutoCommit(false);
				
				/* Print out the TIL level provided by the driver */
				int currentTIL = con.getTransactionIsolation();
				// Reads back the level the connection reports, which can differ from the one
				// requested, so the log shows the level in force.
				switch (currentTIL) 
				{
				case Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					break;
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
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

				/* Constructing the query string */
				stmtText1 = "insert into " + parent + " values" + " (pub.salesrepseq.nextval,?,?)";
                // Like the parent insert, each fills its first column from a database sequence
                // inside the SQL, so the code only learns a new key by querying for it.
                stmtText2 = "insert into " + child  + " values" + " (pub.customerseq.nextval,?,?,?,?,?,?,?,?)";
                stmtText3 = "insert into " + grandchild  + " values" + " (pub.shipinfoseq.nextval,?,?,?)";

                phase = "creating statement";
				// One plain Statement serves both key lookups; each result set is closed before
				// the next query runs on it.
				st=con.createStatement();

				phase = "creating prepare statement";
				pst1=con.prepareStatement(stmtText1);
                pst2=con.prepareStatement(stmtText2);
                pst3=con.prepareStatement(stmtText3);
            
				/* Insert parentloop parents, each with childloop children,
				   each with grandchildloop grandchildren */
                for(i=1; i <= parentloop ;i++)
                {

                    phase = "Set the parent statement";
                    // The increment and the copy into salesid happen under one lock, so no two
                    // threads take the same number and each SalesRep name is unique in this
                    // process.
                    synchronized(syncSalesR)
                    {
                        salesrcount = salesrcount + 1;
                        salesid = salesrcount;
                    }
                    Salesname = "SalesRep" + Integer.toString(salesid);
                    pst1.setString(1,Salesname);
                    // The second parent column gets 30 random characters.
                    pst1.setString(2,makeRandomString(30));

                    System.out.println("Salesname = " +Salesname);

                    phase = "Execute the parent statement";
				
                    pst1.executeUpdate();
                    // Committed before the lookup and before any child row refers to this parent.
                    con.commit();

                    phase = "Select to get result";
                    // Finds the key of the parent just inserted by its unique name; if several
                    // rows match, the loop keeps the last one read.
                    rs = st.executeQuery("select salesrep from " + parent + " where " + "repname=" + "'"+Salesname+"'");

                    while (rs.next()) {
                    cursalesrep = rs.getInt(1);
                    }
			    rs.close();
            
                    for(j=1;j<= childloop ;j++)
                    {
                       phase = "Set the child statement";
                       // Same locking as for parents, so each Person name is unique in this
                       // process and the lookup below finds this thread's row.
                       synchronized(syncCustomer)
                       {
                           namecount = namecount + 1;
                           personid = namecount;
                       }
                           Custname = "Person" + Integer.toString(personid);
                           pst2.setString(1,Custname);
                           pst2.setString(2,"123 A St.");
                           pst2.setString(3,"Nashua");
                           pst2.setString(4,"NH");
                           pst2.setString(5,"03062");
                           pst2.setString(6,"5555550100");
                           pst2.setBigDecimal(7,new BigDecimal("12345.55"));
                           // The eighth column links the child to the parent key found above.
                           pst2.setInt(8, cursalesrep);

                       phase = "Execute the child statement";
                       pst2.executeUpdate();
                       con.commit();
                   
                       // Reads back the child key assigned by the sequence; curcustomer holds the
                       // last row returned.
                       rs = st.executeQuery("select custnum from " + child + " where " + "name=" + "'"+Custname+"'");
                       
                       while (rs.next()) {
                       curcustomer = rs.getInt(1);
                       }
                       rs.close();

                       // Each grandchild refers to its child by key and name; the third value is
                       // always 1.
                       for(k=1;k<= grandchildloop ;k++)
                       {
                           phase = "Set the grandchild statement"; 
			   pst3.setInt(1,curcustomer);
                           pst3.setString(2, Custname);
			   pst3.setInt(3,1);
			
                       phase = "Execute the grandchild statement"; 
                       pst3.executeUpdate();
			   // Committing each grandchild singly means a failure leaves all earlier rows at
			   // every level stored.
			   con.commit();
                       }
                   }
                }
			}
			catch (SQLException ex)
			{
				/* Print the error message on screen */
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());

				/* Print error information to log file */
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
				logMessage("Total number records inserted:   " + Integer.toString(i-1));
			}
			catch(ClassNotFoundException fex)
			{
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
			}
			catch(Exception e)
			{
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
			
			// Closes the lookup statement, then the three prepared statements, then the
			// connection; any of them may be null if setup failed early.
			try
			{
				/* Close statement */
				phase = "Close the statement";
				if(st != null)
					st.close();

				/* Close prepar statement and Connection */
				phase = "Close the prepare statement";
                                if(pst1 != null)
                                    pst1.close();
                                if(pst2 != null)
                                    pst2.close();
                                if(pst3 != null)
                                    pst3.close();
                                
				phase = "Close the connection";
				if(con != null)
					con.close();
			}
			catch (SQLException ex)
			{
				/* Print the error message on screen */
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());

				/* Print error information to log file */
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			}
			catch(Exception e)
			{
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
		}
		else
		{
			// Each missing item is appended in turn, e.g. an empty dbname and no child give
			// pdworkset - missing parameters: dbname child.
			String errorString = "pdworkset - missing parameters:";
			if(username.equals(""))
				errorString = errorString + " username";
			if(dbname.equals(""))
				errorString = errorString + " dbname";
			if(hostname.equals(""))
				errorString = errorString + " hostname";
			if(service.equals(""))
				errorString = errorString + " service";
			if(parent == null)
				errorString = errorString + " parent";
			if(child == null)
				errorString = errorString + " child";
			if(grandchild == null)
				errorString = errorString + " grandchild";
			System.out.println(errorString);
			logMessage(errorString);
		}
    }
}
