/*
 * Runs as one of several numbered client threads that insert generated rows into a table over JDBC
 * while another client changes the table's encryption setup. The change is made either by
 * launching an external script or by executing statements from a per-thread SQL file. run() reads
 * its settings from argList, opens a connection with autocommit off and builds a parameterized
 * insert; doInsert then binds each column through doSetTypes and repeats the insert until a file
 * named endflagfile appears or an error occurs. Threads "1", "2" and "3" take different roles and
 * coordinate through the shared static syncPoint, so their rendezvous calls must stay matched in
 * number and order. Each instance joins syncPoint when it is constructed and leaves it when run()
 * returns.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

/**
 * sqlencrypt1 is similar to sqlencrypt but only test for at rest 
 * One client inserts, while second run epolicy utility 
 */

 public class Jcrypt extends ThreadParent {

  // The next line is static (which you shouldn't get too used to seeing in
  // this library) so that one instance of the object is constructed shared
  // among instantiations of this class.

  static Rendezvous syncPoint = new Rendezvous();

  /**
   * Joining happens at construction rather than in run(), so the instance is counted on the shared
   * syncPoint as soon as it exists. Each early return in run(), and its final line, call leave()
   * to balance this join.
   */
  public Jcrypt() {
    // Depending on the number of threads you have, you likely want to call
    // join multiple times.  If it's possible tha none of the threads may
    // actually run, you may want to get the number that do join from
    // threadCount().

    syncPoint.join();
   } // end of constructor
  /*	Function to get random string  */
  public String localRandomString(int len) {
    // There are 62 candidate characters (lower-case letters, digits, upper-case letters), and each
    // position picks one with nextInt(62).
    String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789"+
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    String returnVal = "";
    // A fresh unseeded Random is created on each call, so the result does not follow the seed
    // given to RandomGenerator. A len of 0 or less returns the empty string.
    Random randomGen = new Random();
    for (int i=0; i<len; i++) {
      int stridx = randomGen.nextInt(randomChars.length());
      returnVal = returnVal + randomChars.charAt(stridx);
    }
    return returnVal;
  } // end of localRandomString
 

		// 
		// 	Set the statement parameters by field type
		// 
       public void doSetTypes( PreparedStatement pst,
			   Vector vtypes, 
			   RandomGenerator randGen,
			   int recid, 
			   int len,
			   String task) throws SQLException {
 	 
	   byte[] parambData;
	   String paramBytes;
	   
	// The parameter index is i+1 because JDBC parameters start at 1 while the vector starts at 0.
	// Type codes must therefore follow the order of the insert's column list: "i,cv,D" binds recid
	// to 1, a variable string to 2 and a date to 3.
	for (int i = 0; i < vtypes.size(); i++) {
                 
		if (((String)vtypes.get(i)).equals("i")) {
			// "i" binds the caller's record counter, so this column gets 1, 2, 3 and so on in
			// insert order, while "iv" draws a random integer instead.
			pst.setInt(i+1, recid);
		} else if (((String)vtypes.get(i)).equals("iv")) {
			pst.setInt(i+1, randGen.getInteger());
		} else if (((String)vtypes.get(i)).equals("l")) {
			pst.setLong(i+1, randGen.getBigint());
		} else if (((String)vtypes.get(i)).equals("c")) {
			// The text records which operation wrote the row. doInsert always passes "insert", so
			// the other two forms come only from other callers.
			if (task.equalsIgnoreCase("insert")) {
			   pst.setString(i+1,
			        "Insert Rec " + Integer.toString(recid));
			} else if (task.equalsIgnoreCase("update")) {
			   pst.setString(i+1,
			        "Update Rec " + Integer.toString(recid));
			} else
			   pst.setString(i+1,
			        "XXXXXXXXXX " + Integer.toString(recid));
		} else if (((String)vtypes.get(i)).equals("cf")) {
			pst.setString(i+1, randGen.getFixedString(len, false, 5));
		} else if (((String)vtypes.get(i)).equals("cv")) {
			pst.setString(i+1, randGen.getVariableString(len, false, 5));
		} else if (((String)vtypes.get(i)).equals("d")) {
			pst.setBigDecimal(i+1, randGen.getBigDecimal(5));
		} else if (((String)vtypes.get(i)).equals("B")) {
			pst.setBoolean(i+1, randGen.getBoolean());
		} else if (((String)vtypes.get(i)).equals("D")) {
			pst.setDate(i+1, randGen.getDate());
		} else if (((String)vtypes.get(i)).equals("T")) {
			pst.setTime(i+1, randGen.getTime());
		} else if (((String)vtypes.get(i)).equals("DT")) {
			pst.setTimestamp(i+1, randGen.getTimestamp());
		} else if (((String)vtypes.get(i)).equals("DTTZ")) {
			pst.setString(i+1, randGen.getTimestampTZ());
		} else if (((String)vtypes.get(i)).equals("b")) {
			// Every row gets the default-charset bytes of the same six-character text "ABCDEF".
			paramBytes="ABCDEF";
			parambData = new byte[paramBytes.length()];
			parambData=paramBytes.getBytes();
			pst.setBytes(i+1, parambData);
                } else if (((String)vtypes.get(i)).equals("bl")) {
			// Blob and clob sources are named after the trimmed thread id, so concurrent threads
			// use different names. The generated size and the bound stream length are both 25000.
			pst.setBinaryStream(i+1,
			randGen.getBlob("testblob"+threadID.trim(),25000),25000);
                } else if (((String)vtypes.get(i)).equals("cl")) {
			pst.setAsciiStream(i+1,
			randGen.getClob("testclob"+threadID.trim(),25000),25000);
		} else if (((String)vtypes.get(i)).substring(0,2).equals("Ac")) {
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			String fixstr = randGen.getFixedString(len, true, 0, nelem);
			pst.setString(i+1, fixstr);
		} else if (((String)vtypes.get(i)).substring(0,2).equals("Ai")) {
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getInteger(nelem));
		} else if (((String)vtypes.get(i)).substring(0,2).equals("Al")) {
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getBigint(nelem));
		} else if (((String)vtypes.get(i)).substring(0,2).equals("AB")) {
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getBoolean(nelem));
		} else if (((String)vtypes.get(i)).substring(0,2).equals("Ad")) {
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getBigDecimal(nelem, 2));
		} else if (((String)vtypes.get(i)).substring(0,2).equals("AD")
				&& !((String)vtypes.get(i)).startsWith("ADT")) {
			// "AD" excludes anything starting with "ADT"; otherwise "ADT5" would land here and try
			// to parse "T5" as a number. For "AD3" the count is 3.
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getDate(nelem));
		} else if (((String)vtypes.get(i)).substring(0,2).equals("AT")) {
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getTime(nelem));
		} else if (((String)vtypes.get(i)).startsWith("ADT")
				&& !((String)vtypes.get(i)).startsWith("ADTTZ")) {
			// Timestamp arrays use a three-letter prefix, so "ADT7" gives substring(3) = "7".
			// "ADTTZ" is excluded here because its count starts at index 5, e.g. "ADTTZ2" gives 2.
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(3));
			pst.setString(i+1, randGen.getTimestamp(nelem));
		} else if (((String)vtypes.get(i)).startsWith("ADTTZ")) {
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(5));
			pst.setString(i+1, randGen.getTimestampTZ(nelem));
		} else {
			// An unknown code is only logged, and this parameter index is left without a value.
			logMessage("Not implemented type!");
		}
            }
   }  // end of doSetTypes 

   //
   // Function to run utility
   // 
   //  
   public void RunUtility() {
	
	// The launched process is not waited on and its output is not read, so the method returns as
	// soon as the script starts. doInsert sleeps afterwards to give the script time to run.
	Process p = null;
	String subphase;

	String os = "";
	String pathname = "";

	subphase = "";
     try{
	// Any os.name containing "win" selects the batch file; every other system runs the shell
	// script.
	os = System.getProperty("os.name").toLowerCase();
	// run runutil.bat for windows 
	if(os.indexOf( "win" ) >= 0) {
	   subphase = "Run the script runutil.bat";
	   logMessage("launch command runutil.bat");
	   // The batch file is resolved against user.dir, while the shell script runs by the relative
	   // path ./runutil.sh. Both are therefore expected in the JVM's working directory.
	   pathname = System.getProperty("user.dir"); 
	   p = Runtime.getRuntime().exec(pathname + File.separatorChar +
			   "runutil.bat");	   
	   // "done" only means exec returned after starting the script, not that the script has
	   // finished.
	   logMessage("done command runutil.bat");
	} else {
           // for unix
	   subphase = "Run the script runutil.sh";
	   logMessage("launch command runutil.sh");
           p = Runtime.getRuntime().exec("./runutil.sh");
	   logMessage("done command runutil.sh");
        }  
       }
       catch(Exception e){
	   // Launch failures are only logged, so the caller carries on with its sleep and rendezvous
	   // as if the utility had started.
	   logMessage("RunUtility, Unexpected exception when" + subphase);
	   System.out.println("RunUtility, Unexpected exception when" + subphase);
	   e.printStackTrace();
       }

     } // end of RunUtility
   
   // 
   //  doSchemaChange
   //
   public void doSchemaChange(Connection con) {
	
	PreparedStatement subpst = null;
	String subphase;
	String SQLStmt;
	String SQLFILE;
	SQLFILE="";
	String str;
        String subSQL;
	
	BufferedReader in = null;
	
	subphase="";
	SQLStmt="";
	// Each thread reads its own file from the working directory; thread id "2", for example, reads
	// change2.sql.
	SQLFILE = "change"+threadID.trim()+".sql";
	str="";
	subSQL="";

      try {
	  in = new BufferedReader(new FileReader(SQLFILE));
	  
	  // Lines are collected into SQLStmt, joined by a space, until one ends with ";", so a
	  // statement can span lines: "alter table t" followed by "encrypt;" becomes "alter table t
	  // encrypt". Text after the last line ending in ";" is never executed.
	  while((str=in.readLine())!=null)
	  {
	     subSQL=str.trim();
             
	   //usually the array/information returned form sql file
	   //ends with ";" that causes the error in execution
	   //so we must remove it. Then execute it.
	     
	     if (!subSQL.endsWith(";")) {
		  SQLStmt=SQLStmt+subSQL+" ";
	     } else {
		  // Because the line ends with ";", lastIndexOf finds that final semicolon. A line holding
		  // only ";" just closes the pending statement.
		  subSQL=subSQL.substring(0, subSQL.lastIndexOf(";")); 
	    	  
		  SQLStmt=SQLStmt+subSQL;
		  
		  logMessage(SQLStmt);
		  // execute the SQL statements in the file one at a time.
	      
		  subpst = con.prepareStatement(SQLStmt);
		  subphase = "executeUpdate";
		  
		  // Statements run on the caller's connection, which run() set to autocommit off. Nothing
		  // in this method commits, so the changes join the caller's open transaction.
		  subpst.executeUpdate();
	      
		  subpst.close();
	      
		  SQLStmt="";
	     }
	  }
	  
	  in.close();
	} catch (SQLException ex) {
	     // The first SQL error stops the remaining statements in the file. It is logged and not
	     // rethrown, so the caller continues as if the change had run.
	     logMessage("Got SQLException in doSchemaChange");
	     logMessage("SQL Exception received while " + subphase);
	     logMessage("SQLState: " + ex.getSQLState());
	     logMessage("Message:  " + ex.getMessage());
	     logMessage("Error Code:   " + ex.getErrorCode());
             System.out.println("Got SQLException in doSchemaChange: " + ex.getMessage());
             System.out.println(ex.getErrorCode());
	
	} catch (Exception e) {
	  
	     logMessage("doSchemaChange, Unexpected exception when" + subphase);
	     System.out.println("doSchemaChange, Unexpected exception when" + subphase);
	     e.printStackTrace();
	     
	}

     } // end of doSchemaChange

      // 
      //  doInsert
      //
      public void doInsert( Connection con,       
		       PreparedStatement pst,
		       boolean commitFlag,
		       int transize,
		       RandomGenerator randGen,
		       int len,
		       String typesText,
		       String twoclientinst,
		       String task) {
	String subphase;
	int serrorcode;
	int recid;
	String token;
	boolean stopflag;
	   
	subphase = "";
	serrorcode = 0;
	stopflag = false; 

	// Types are split on commas without trimming. "i, cv" therefore yields " cv", which matches no
	// code.
	Vector vtypes = new Vector();
	token = "";
	StringTokenizer typeTokens = new StringTokenizer(typesText);

	// This relative path is checked before each record, so creating endflagfile in the working
	// directory stops every thread's loop.
	File fexist=new File("endflagfile");
	  
	// Divide the types into vector list
	while (typeTokens.hasMoreTokens()) {
	   token = typeTokens.nextToken(",");
           
           vtypes.add(token); 
	}

        // recid starts at 1 and drives both the "i" column and the commit cadence below.
        recid = 1;

	   //  loop here until the end flag file appears or an error occurs
	while ((fexist.exists()==false)&&(stopflag==false)) {
	  try{
	  	// Thread 3 never inserts. It makes its second rendezvous call, runs its own schema file,
	  	// makes a third call, then leaves the loop.
	  	if (threadID.trim().equals("3")){
			syncPoint.rendezvous();
			logMessage("Client 3 try to change schema like encrypting a table while client 2 does not commit - expect error");
			doSchemaChange(con);
			logMessage("Client 3 pauses here");
			syncPoint.rendezvous();
			break;
		  } else { 
		    subphase = "Set type";
		   	  
		    doSetTypes(pst,vtypes,randGen,recid,len,"insert");
			  
		    subphase = "insert record " + Integer.toString(recid);
		
		    pst.executeUpdate();
	  // Thread 1 pauses after its first row, which is still uncommitted because the commit check
	  // runs later in the same pass. It then makes two rendezvous calls before inserting more.
	  if ((threadID.trim().equals("1")) && (recid==1)) {
		logMessage("Client 1 done inserting 1 record, now client 2,3 proceeds ");
		syncPoint.rendezvous();
		logMessage("Client 1 waits here till client 2 signals to continue");
		syncPoint.rendezvous();
		logMessage("Client 1 continues to insert");
	  }

	  // Thread 2 also reaches this point with its first row inserted and uncommitted. Task
	  // "epolicy" launches the external script and sleeps; any other task runs change2.sql on this
	  // connection instead.
	  if ((threadID.trim().equals("2")) && (recid==1)) {
		logMessage("Client 2 done inserting 1 record (but not commit), now run the utility");
		if (task.equalsIgnoreCase("epolicy")) {
		         RunUtility();
			 logMessage("Sleep for 10 seconds to make sure the utility is launched");

			 try {
		       		  // The sleep is 10000 ms, i.e. 10 seconds.
		       		  Thread.sleep(10000, 0);
	  		   } catch (InterruptedException x) {
		      		  logMessage(" Error: interrupted while sleeping");
			}
		} else {
			doSchemaChange(con);
	         }
		logMessage("Client 2 done run the utility (but not commit), signal for client 1, 3 to continue");
		syncPoint.rendezvous();
		// With "no", thread 2 makes its third rendezvous call here; with "yes" it makes it at the
		// end of run(). Either way each of threads 1, 2 and 3 makes three calls in total when its
		// path runs to completion.
		if (twoclientinst.equalsIgnoreCase("no")){
			logMessage("Client 2 pauses here, just let client 1, 3 continue");
		    	syncPoint.rendezvous();
	  	}
		logMessage("Client 2 continues to insert but never commit or rollback");	
	   }
	
			  // check for commit / rollback
	   if (recid%transize==0) {
	 
	     // Whichever thread reaches here ends a transaction every transize records: transize 5
	     // commits or rolls back after records 5, 10, 15 and so on. run() replaces a transize of 0
	     // with 1 before this modulo is used.
	     if (commitFlag) {
		subphase = "Commit the work";
		      
		con.commit();
		 logMessage("commit inserting record at: " + Integer.toString(recid));
	     } else {
		 subphase = "Rollback the work";
		       
		 con.rollback();
		 logMessage("rollback inserting record at: " + Integer.toString(recid));
	     }
	   }
	     
	    // Thread 2 logs its progress once every 10 records.
	    if ((threadID.trim().equals("2")) && (recid%10==0)) {
		 logMessage("inserting (but not commit) record " + 
			 Integer.toString(recid));
	   }

	   recid++;

		  }
	} catch (SQLException ex) {

	    // Any SQL error ends the loop through stopflag instead of propagating, so run() still goes
	    // on to thread 2's final commit and to closing.
	    serrorcode = ex.getErrorCode();
	    logMessage("SQL Exception received while " + subphase);
	    logMessage("SQLState: " + ex.getSQLState());
	    logMessage("Message:  " + ex.getMessage());
	    logMessage("Error Code:   " + serrorcode);
	    stopflag = true;
          }    

	catch (Exception e) {
	    logMessage("Unexpected exception when" + subphase);
	    stopflag = true;
	   }
         }
           // This is logged whether the loop ended on the flag file, on an error or on thread 3's
           // break.
           logMessage("Found end signal");

      } // end of doInsert 

 
   public void run() {

    String username     = null;        // Username to provide to database
    String password     = null;        // Password to provide
    String hostname     = null;        // Host where database server lives
    String service      = null;        // Service to point to 
    String dbname       = null;        // DB to connect to
    String driverClass  = null;        // Driver to use on the connect
    String url          = null;        // URL to use on the connect
    String table        = null; 	   // table name
    String seedText	= null;
    String fields       = null;        // Fields to put names in
    String types        = null;        // Types of fields
    String til          = null;        // Transaction Isolation level
    String trantype     = null;        // Commit or rollback
    String transizeText = null;        // number of recs between commit/rollback
    String lenText      = null;        // Generic len value (meaning varies
                                       // depending on types)
    String twoclientinst = null;          // Two client connect

    String task = null;                // task to run 

    RandomGenerator randGen    = null;

    // The JDBC objects we need
    Connection con             = null;
    PreparedStatement pst      = null;

    int isolationLevel         = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
    int len                    = 0;   // generic length
    int defaultLen             = 20;
    int seed                   = 0;
    int transize               = 0;

    boolean commitFlag         = false;

    String stmtText            = "";
    String phase               = "";
    String parmTranslated      = ""; // Used to store which parm couldn't be
                                     // turned into a number.

      // Get our parameters
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");
    driverClass = (String)argList.get("driver");
    url = (String)argList.get("url");
    table = (String)argList.get("table");
    seedText = (String)argList.get("seed");
    lenText = (String)argList.get("len");
    fields = (String)argList.get("fields");
    types = (String)argList.get("types");
    til = (String)argList.get("TIL");
    trantype = (String)argList.get("trantype");
    transizeText = (String)argList.get("transize");
    twoclientinst = (String)argList.get("twoclientinst");
    task = (String)argList.get("task");
  
    try {
      // parmTranslated is set before each parse so the catch can name which value failed; "len"
      // set to "abc", for example, logs "Unable to translate len value".
      parmTranslated = "len";
      if (lenText != null) len = Integer.parseInt(lenText);
      parmTranslated = "seed";
      if (seedText != null) seed = Integer.parseInt(seedText);
      parmTranslated = "transize";
      if (transizeText != null) transize = Integer.parseInt(transizeText);
    } catch (NumberFormatException e) {
      System.out.println("Thread " + threadID + " unable to translate " +
                parmTranslated + " value");
      logMessage("Unable to translate " + parmTranslated + " value");
      // This leave() balances the constructor's join before the early return.
      syncPoint.leave();
      return;
    }
    // Figure out our transaction type if asked.
    if (trantype == null) trantype = "";
    if (til == null) til = "";
    // Any trantype other than commit or rollback, including a missing one, is treated as commit.
    if (trantype.equalsIgnoreCase("commit")) {
      commitFlag = true;
    } else if (trantype.equalsIgnoreCase("rollback")) {
      commitFlag = false;
    } else {
      logMessage("No tran type specified, assume commit");
      commitFlag = true;
    }

    //  figure out our transaction isolation level if asked
    if (til.equalsIgnoreCase("RU")) {
      // A missing TIL keeps the initial READ UNCOMMITTED value, while an unrecognized code ends
      // the thread.
      isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
    } else if (til.equalsIgnoreCase("RC")) {
      isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
    } else if (til.equalsIgnoreCase("RR")) {
      isolationLevel = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
    } else if (til.equalsIgnoreCase("S")) {
      isolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
    } else if (til.equals("")) {
      // Don't error for this case, just print an informational message.
      System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    } else {
      System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
                "specified: " + til);
      logMessage("Invalid transaction isolation level specified: " + til);
      syncPoint.leave();
      return;
    }

    // Verify that we have all the parameters we need


    if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
        driverClass == null || url == null || table == null ||
	task == null ) {

      // The message lists every missing item at once rather than stopping at the first.
      String errorString = "sqlencryptverify1 - missing parameters:";
      if (username.equals("")) errorString = errorString + " username";
      if (dbname.equals("")) errorString = errorString + " dbname";
      if (hostname.equals("")) errorString = errorString + " hostname";
      if (service.equals("")) errorString = errorString + " service";
      if (table == null) errorString = errorString + " table";
      if (task == null) errorString = errorString + " task";
      if (driverClass == null) errorString = errorString + " driver";
      if (url == null) errorString = errorString + " url";

      System.out.println(errorString);
      logMessage(errorString);
      syncPoint.leave();
      return;
    }

    // A value of 0 counts as not given, so an explicit "0" also becomes 20.
    if (len == 0) {
      logMessage("String length not specified - assuming default bytes " + defaultLen);
      len = defaultLen;
    }
    // A transize of 0 would make recid%transize in doInsert throw ArithmeticException. Using 1
    // means a commit or rollback after every row.
    if (transize == 0) {
      logMessage("Transaction size not specified - assuming default 1");
      transize = 1;
    }
    // The default "yes" moves thread 2's third rendezvous call to the end of run().
    if (twoclientinst == null) {
      logMessage("twoclientinsert not set - assuming yes");
      twoclientinst = "yes";
    }
     // Log all the parameters for the record
    logMessage("Username: " + username);
    logMessage("Database: " + dbname);
    logMessage("Host:     " + hostname);
    logMessage("Service:  " + service);
    logMessage("Driver class: " + driverClass);
    logMessage("URL: " + url);
    logMessage("Primary table: " + table);
    logMessage("table: " + table);
    logMessage("fields: " + fields);
    logMessage("field types: " + types);
    logMessage("seed: " + Integer.toString(seed));
    logMessage("String length: " + len);
    logMessage("Commit: " + commitFlag);
    logMessage("twoclientinst: " + twoclientinst);
    logMessage("task: " + task);

      try {

       Class.forName(driverClass);

       // Connect to the database
       phase = "creating connection";

       con = DriverManager.getConnection(url, username, password);
       logMessage("IS CONNECTED");

       // The driver may grant a different level than requested, so the switch below logs whatever
       // getTransactionIsolation reports.
       con.setTransactionIsolation(isolationLevel);

       // Set autocommit to false so that we have to commit ourselves.
       con.setAutoCommit(false);

       // Make sure we got the isolation level we asked for
       int currentTIL = con.getTransactionIsolation();

       switch (currentTIL) {
         case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
           logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
           break;
         case java.sql.Connection.TRANSACTION_READ_COMMITTED:
           logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
           break;
         case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
           logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
           break;
         case java.sql.Connection.TRANSACTION_SERIALIZABLE:
           logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
           break;
         default:
           logMessage("Transaction isolation set to nothing");
           break;
         }
	 // 
	 // Here is the extra block for running with 2 clients,
	 // 	client 2 runs utility
	 //
	 if (threadID.trim().equals("2") || threadID.trim().equals("3")) {
	    logMessage("Client 2 or 3 connected, but wait here");
            // Threads 2 and 3 make their first rendezvous call here, before building any
            // statement. Thread 1 makes its first only after inserting record 1 in doInsert.
            syncPoint.rendezvous();
         }

	 logMessage("Proceeds to do the insert");
	 	  
	 if (threadID.trim().equals("2")) {
	    logMessage("and run epolicy utility");
         }

	   // The generator uses the "seed" value, which is 0 when none is given.
	   randGen = new RandomGenerator(seed);

	   // 
	   // Build pst
	   //
	   StringTokenizer fieldTokens = new StringTokenizer(fields);
	   // One "?" is added per comma-separated field: fields "id,name,dt" with table T give "insert
	   // into T (id,name,dt) values (?,?,?)".
	   int fcount = 0;

	   // build insert statement
	   stmtText = "insert into " + table + " (" + fields + ") values (";

	   // build the value statement
	   while (fieldTokens.hasMoreTokens()) {
	        fcount++;          //increase counter
		fieldTokens.nextToken(",");
		if (fcount == 1) {
		  stmtText = stmtText + "?";
		}
		else {
		  stmtText = stmtText+",?";
		}
	    }                //endloop

	   // now complete it with the parenthesis
	   stmtText = stmtText + ")";

           logMessage (stmtText);
	   phase = "creating prepare statement";
	   // This one prepared statement is reused for every row. Thread 3 prepares it but never
	   // executes it.
	   pst = con.prepareStatement(stmtText);

           // do the inserts
           doInsert(con, pst, commitFlag, transize, randGen, len, types, twoclientinst, task);

	   logMessage("Stop inserting");
          // commit or rollback after doing insert	   
	   if (threadID.trim().equals("2")) {
		// commit or rollback
		 if (commitFlag) {
		    // Only thread 2 ends its open transaction here. Other threads' rows inserted after the
		    // last multiple of transize are still open when the connection closes below.
		    phase = "Commit the work for thread 2";
		    con.commit();
		    logMessage("commit before disconnecting");
                 } else {
		    phase = "Rollback the work for thread 2";
		     con.rollback();
		     logMessage("rollback before disconnecting");
                }
	    } 

	  } catch (SQLException ex) {

	    // Errors are logged only, so execution falls through to closing the statement and
	    // connection.
	    System.out.println("Thread " + threadID + " failed while " + phase +
	        " - message: " + ex.getMessage());
	    logMessage("SQL Exception received while " + phase);
	    logMessage("SQLState: " + ex.getSQLState());
	    logMessage("Message:  " + ex.getMessage());
	    logMessage("Error Code:   " + ex.getErrorCode());

        }
	catch (ClassNotFoundException fex) {
	   
	   System.out.println("Unable to instantiate JDBC driver");
	   logMessage("Unable to instantiate JDBC driver");
	}
	
	catch (Exception e) {
	   System.out.println("Unexpected exception received");
	   logMessage("Unexpected exception received");
	   e.printStackTrace();
	}
	
      try {
	   phase = "Close the statement";
	   logMessage("Close the statement");
	   // This block runs after any outcome of the block above, including when connecting failed.
	   pst.close();

	   phase = "Close the connection";
	   logMessage("Close the connection");
	   con.close();
          } catch (SQLException ex) {
	     System.out.println("Thread " + threadID + " failed while " + phase +
	        " - message: " + ex.getMessage());
	     logMessage("SQL Exception received while " + phase);
	     logMessage("SQLState: " + ex.getSQLState());
	     logMessage("Message:  " + ex.getMessage());
	     logMessage("Error Code:   " + ex.getErrorCode());
	  }
	  catch (Exception e) {
	     System.out.println("Unexpected exception received");
	     logMessage("Unexpected exception received");
	     e.printStackTrace();
	  }
          logMessage("disconnect");
	  // for thread 1, sync again for waiting utility completion
	  if (threadID.trim().equals("1")) {
		// Thread 1's third rendezvous call comes only after its connection is closed.
		syncPoint.rendezvous();
	  } // end of for thread 1
          // for thread 2, sync again for disconnect
	  // 
	  if (twoclientinst.equalsIgnoreCase("yes")) {
	     if (threadID.trim().equals("2")) {
		// With "yes", thread 2's third rendezvous call likewise follows its disconnect.
		syncPoint.rendezvous();
          } 
	  } // end of if twoclientinst yes
          
	  // This final leave() balances the join made when the instance was constructed.
	  syncPoint.leave();
   } // end of run
}
