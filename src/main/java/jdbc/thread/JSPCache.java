/*
 * A multi-threaded database stress test in which each thread reads its settings from argList,
 * checks them, and then enters a semaphore-guarded setup block. In that block the first thread
 * resets the updatecnt table, creates one trigger per numbered table and allocates the shared
 * updateCounter, and every thread recreates one row-count procedure per table. After syncPoint the
 * threads run random updates, random procedure calls, or both, depending on testtype. After
 * checkPoint, the thread that brings threadCount to zero compares the trigger-maintained counts in
 * updatecnt with updateCounter. Every return path after the initial joins calls leave on both
 * rendezvous points.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

public class JSPCache extends ThreadParent
{
/**
 * Serializes the setup block in run: down before the first connection, and up either after the
 * setup commit or in a catch handler while inInitBlock is set.
 */
static Semaphore mySem = new Semaphore();
/**
 * Joined at the start of run; the rendezvous after setup keeps threads from starting the update or
 * call loops before the others have finished setup or left.
 */
static Rendezvous syncPoint = new Rendezvous();
/**
 * Joined at the start of run and met again after the work loops, so the final count check starts
 * only once the other threads are done with their updates.
 */
static Rendezvous checkPoint = new Rendezvous();
/**
 * Set by the first thread through the setup block and read only inside it under mySem, so table
 * counts are reset, triggers are created and updateCounter is allocated just once.
 */
static boolean initDone = false;
/**
 * True while a thread holds mySem in the setup block; the catch handlers read it to release the
 * semaphore and clear the flag.
 */
static boolean inInitBlock = false;
/**
 * One slot per table, indexed by table number minus one, so table 3 uses slot 2; it is incremented
 * under updateCountSync and read in the final check.
 */
static int [] updateCounter;

/**
 * Error codes that both work loops treat as lock conflicts: the failed update or call is reported
 * or ignored and the loop continues instead of ending the thread.
 */
final static int RECORD_LOCK_FAILURE1 = -210015;
final static int RECORD_LOCK_FAILURE2 = -210005;
final static int TABLE_LOCK_FAILURE = -20142;

/**
 * Raised when run starts and lowered when a thread finishes or fails; after checkPoint, the thread
 * that lowers it to zero runs the trigger count check.
 */
static int threadCount = 0;

/**
 * Separate Integer objects used only as monitors for updateCounter and threadCount.
 */
static Integer updateCountSync = new Integer(0);
static Integer threadCountSync = new Integer(0);
/**
  *   Obtains a database connection - works with both a regular connection
  *   and a pooled connection based on the threadPoolFlag setting
  *   Params:  driverClass - driver class to test against
  *            url - URL for regular connection
  *            loginUser - user ID
  *            loginPass - password
  *            hostname, service, dbname - pool locator parms
  *   Throws:  SQLException, ClassNotFoundException, NamingException
  */
public Connection  getDBConn(String driverClass, String url,
String loginUser, String loginPass, String hostname, String service, String dbname)
throws SQLException, ClassNotFoundException, NamingException
{
Connection con = null;

// threadPoolFlag comes from ThreadParent; when it is false, the driver class is loaded by name so
// DriverManager can resolve the url.
if (!threadPoolFlag)
{
Class.forName(driverClass);
con = DriverManager.getConnection(url,loginUser,loginPass);
}
else
{
// A file-system JNDI context rooted at the working directory; the data source is bound under
// dbname plus "cp", so dbname "test" is looked up as "testcp".
Hashtable env = new Hashtable(11);
env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, 
  "com.sun.jndi.fscontext.RefFSContextFactory");
env.put(javax.naming.Context.PROVIDER_URL, "file:.");
DirContext ctx = new InitialDirContext(env);
 
PooledConnectionDataSource cpds =
(PooledConnectionDataSource)ctx.lookup(dbname + "cp");
con = cpds.getConnection(loginUser,loginPass);
ctx.close();
}
return(con);
}


public void run ()
{
String username = null, password = null, hostname = null, service = null, dbname = null;
String loginUser = null, loginPass = null, testType = null, recCntText = null;
String tabPrefix = null, numTabText = null, upCountText = null, invCountText = null;
String driverClass = null, url = null;
Connection con = null;
ResultSet rs = null;
Statement st = null;


CallableStatement cst = null;
int recCount = 0, tabCount = 0, upCount = 0, invCount = 0, randTable = 0, randRecord = 0,
    randCall = 0, callRecCount = 0, dbUpdateCount = 0;
String parmTranslated = null;   
String phase = null;
boolean problemsFound = false;
boolean missingParms = false;

// Both joins happen before any parameter check, which is why every early return below calls leave
// on syncPoint and checkPoint.
syncPoint.join();
checkPoint.join();

synchronized (threadCountSync)
{
threadCount++;
}
username = (String)argList.get("$username");
password = (String)argList.get("$password");
dbname = (String)argList.get("$dbname");
hostname = (String)argList.get("$host");

service = (String)argList.get("$service");
loginUser = (String)argList.get("user");
loginPass = (String)argList.get("pass");
testType = (String)argList.get("testtype");
recCntText = (String)argList.get("reccount");
tabPrefix = (String)argList.get("tabprefix");
numTabText = (String)argList.get("numtabs");
upCountText = (String)argList.get("upcount");
invCountText = (String)argList.get("invcount");
driverClass = (String)argList.get("driver");
url = (String)argList.get("url");

// A missing testtype becomes "both", which runs the update loop and the procedure loop; any other
// value outside sp, trig and notrig stops the thread.
if (testType != null)
{
if (!testType.equalsIgnoreCase("sp") && !testType.equalsIgnoreCase("trig")
&& !testType.equalsIgnoreCase("notrig")
)
{
System.out.println("Invalid test type - values are 'sp' or 'trig' or 'notrig'");
logMessage("Invalid test type - values are 'sp' or 'trig' or 'notrig'");
syncPoint.leave();
checkPoint.leave();
return;
}
}
else
{
testType = "both";
}

// Direct connections need username, dbname, hostname and service to be non-empty. driver and url
// are reported only when present but empty, so leaving them out is accepted. All missing names are
// gathered into one message before returning.
if (!threadPoolFlag)
{
String errorString = "JSPCache - missing parameters:";
if (username.equals(""))
{
errorString += " username";
missingParms = true;
}
if (dbname.equals(""))
{
errorString += " dbname";
missingParms = true;
}
if (hostname.equals(""))
{
errorString += " hostname";
missingParms = true;
}
if (service.equals(""))
{
errorString += " service";
missingParms = true;
}
if (loginUser == null)
{
errorString += " user";
missingParms = true;
}
if (loginPass == null)
{
errorString += " pass";
missingParms = true;
}
if (recCntText == null)
{
errorString += " reccount";
missingParms = true;
}

if (tabPrefix == null)
{
errorString += " tabprefix";
missingParms = true;
}
if (numTabText == null)
{
errorString += " numtabs";
missingParms = true;
}
if (upCountText == null)
{
errorString += " upcount";
missingParms = true;
}  
if (invCountText == null)
{
errorString += " invcount";
missingParms = true;

}     
if ((driverClass != null) && (driverClass.equals("")))
{
errorString += " driver";
missingParms = true;
}     
if ((url != null) && (url.equals("")))
{
errorString += " url";
missingParms = true;
}     
if (missingParms)
{
System.out.println(errorString);
logMessage(errorString);
syncPoint.leave();
checkPoint.leave();
return;
}
}
else
{
// Pooled connections find the data source by dbname alone, so host, service, driver and url are
// not checked here.
String errorString = "JSPCache - missing parameters:";

if (dbname.equals(""))
{
errorString += " dbname";
missingParms = true;
}
if (loginUser == null)
{
errorString += " user";
missingParms = true;
}
if (loginPass == null)
{
errorString += " pass";
missingParms = true;
}
if (recCntText == null)
{
errorString += " reccount";
missingParms = true;
}

if (tabPrefix == null)
{
errorString += " tabprefix";
missingParms = true;
}
if (numTabText == null)
{
errorString += " numtabs";
missingParms = true;
}
if (upCountText == null)
{
errorString += " upcount";
missingParms = true;
}  
if (invCountText == null)
{
errorString += " invcount";
missingParms = true;
}     

if (missingParms)
{
System.out.println(errorString);
logMessage(errorString);
syncPoint.leave();
checkPoint.leave();

return;
}
}

try
{
// parmTranslated holds the name of the value being parsed, so the handler can name the bad one;
// for example, reccount "abc" prints "unable to translate reccount value".
parmTranslated = "reccount";  
if (recCntText != null)
recCount = Integer.parseInt(recCntText);

parmTranslated = "numtabs";  
if (numTabText != null)
tabCount = Integer.parseInt(numTabText);

parmTranslated = "upcount";  
if (upCountText != null)
upCount = Integer.parseInt(upCountText);

parmTranslated = "invcount";  
if (invCountText != null)
invCount = Integer.parseInt(invCountText);

}

catch (NumberFormatException e)
{
System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
logMessage("Unable to translate " + parmTranslated + " value");
syncPoint.leave();
checkPoint.leave();
return;
}  

try
{


// Setup runs one thread at a time; inInitBlock is set right after down so any failure from here to
// the release also releases the semaphore.
mySem.down();
inInitBlock = true;

phase = "getting initial connection";
con = getDBConn(driverClass,url,loginUser,loginPass,hostname,service,dbname);

phase = "creating statement";
st = con.createStatement();

// Only the first thread resets every updatecnt row to zero and rebuilds the triggers. A failed
// drop is ignored because the trigger may not exist yet. With tabprefix "t" and numtabs 3, trig1
// to trig3 are created on t1 to t3, and each adds one to the updatecnt row whose tabnum matches
// its table.
if (!initDone)
{  

 phase = "resetting table update counts";
 st.executeUpdate("update " + username + "." + "updatecnt set tabcount = 0");
 for (int i = 1; i <= tabCount && !testType.equalsIgnoreCase("notrig"); i++)
 {
 try {
     logMessage("Dropping trigger trig" + i);
     st.executeUpdate("drop trigger trig" + i);
   } catch (SQLException exx) 
   {
   }
 logMessage("Adding trigger trig" + i);  
 st.executeUpdate("create trigger trig" + i +
                 " after update on " + username + "." + tabPrefix + i + "\n" +
                 "begin\n" +
                 "    SQLIStatement st = " +  
                 "        new SQLIStatement(\"Update " +
                 username + ".updatecnt" + " set tabcount = tabcount + 1 where " +
                 "tabnum = " + i + "\");\n" +
                 "    st.execute();\n" +
                 "end\n"
           ); 
 }
   // Allocated only after the triggers are created, so it exists before any thread reaches the
   // update loop.
   updateCounter = new int [tabCount]; // create a counter to keep track of
                                       // updates per table
   for (int i = 0; i < tabCount; i++)
   {
       updateCounter[i] = 0;  // initialize
   }
   if (!testType.equalsIgnoreCase("notrig"))
   {
      System.out.println("Trigger creation process complete");
   }
   else
   {
      System.out.println("Initialization process complete");      
   }
   initDone = true;
}



// Every thread, not only the first, drops and recreates proc1 to procN unless testtype is notrig.
// Each procedure returns count(*) of its numbered table as a one-column result.
for (int i = 1; i <= tabCount && !testType.equalsIgnoreCase("notrig"); i++)
 {

 try {
     logMessage("Dropping procedure proc" + i);
     st.executeUpdate("drop procedure proc" + i);
   } catch (SQLException ex) 
   {
   }


  logMessage("Adding procedure proc" + i);  

     st.executeUpdate("create procedure proc" + i + "()\n" + 
                   "result (reccount INTEGER)\n" +
                   "begin\n" + 
                   "    Integer tabrecs = new Integer(0);\n" +
                   "    SQLCursor reccurse = new SQLCursor(\"Select count(*) from " + username + 
                       "." + tabPrefix + i + "\");\n" +
                   "    reccurse.open();\n" +
                   "    reccurse.fetch();\n" +
                   "    tabrecs = (Integer)reccurse.getValue(1, INTEGER);\n" +
                   "    SQLResultSet.set(1, tabrecs);\n" +
                   "    SQLResultSet.insert();\n" +
                   "    reccurse.close();\n" +
                   "end\n"
                   ); 


 }

  if (!testType.equalsIgnoreCase("notrig"))  
  {                 
      System.out.println("Thread " + threadID + " stored procedure creation " + 
                         "process complete");
      logMessage("Stored procedure creation process complete");
   }



// Setup changes are committed and the connection is closed before the semaphore is released, and
// the work loops then open a second connection.
phase = "closing statement";
st.close();
phase = "committing initial changes";
con.commit();
phase = "closing initial connection";
con.close();

 inInitBlock = false;
 mySem.up();
 syncPoint.rendezvous();        // wait for all other threads to arrive
 phase = "getting query connection";
 con = getDBConn(driverClass,url,loginUser,loginPass,hostname,service,dbname);
 phase = "creating query statement";
 st = con.createStatement();

// testtype can only be sp, trig, notrig or both here, so this block runs for every type except sp.
if (   testType.equalsIgnoreCase("trig") || testType.equalsIgnoreCase("notrig")
|| testType.equalsIgnoreCase("both"))
{                        

System.out.println("Thread " + threadID + " starting update/trigger process");
logMessage("Starting update/trigger process");
for (int i = 1; i <= upCount; i++)
{
  try {                      
      // Table and key are drawn from 1 to tabCount and 1 to recCount; with tabCount 5 and
      // Math.random 0.73, (int)3.65 + 1 gives table 4. The update sets f2 to the key on the row
      // whose f1 equals that key.
      randTable = (int)(tabCount * Math.random()) + 1;
      randRecord  = (int)(recCount * Math.random()) + 1;
      logMessage("Thread " + threadID + "***updating table " + randTable + " for key = " + randRecord);
        phase = "executing update";
st.executeUpdate("update " + username + "." + tabPrefix + randTable +
" set f2 = " + randRecord + " where f1 = " + randRecord);

// The counter is incremented only after executeUpdate returns, so an update that fails with a lock
// code is never counted.
synchronized(updateCountSync) // Keep track of the number of updates..
{                            //while the external triggers may be counting
updateCounter[randTable - 1] ++; // correctly, the count for one trigger could
}                            // be changed by another one while the second trigger
                             // is accessing the same variable

if (i % 100 == 0)
{

System.out.println("Thread " + threadID + " performed " + i + " updates");
logMessage("Performed " + i + " updates");
}
}

catch (SQLException e)
{
// Lock codes are reported and the loop moves on to the next iteration; any other error is rethrown
// to the outer SQLException handler, which closes the connection and ends the thread.
int errorcode = e.getErrorCode();
if ((errorcode == RECORD_LOCK_FAILURE1) || (errorcode == RECORD_LOCK_FAILURE2)
    || (errorcode == TABLE_LOCK_FAILURE))
{
     System.out.println("Thread " + threadID + " unable to update (record lock)");
     logMessage("Unable to update (record lock)");
}
else
{
     throw e;
}
}
}

System.out.println("Thread " + threadID + " update/trigger process complete");
logMessage("Update/trigger process complete");

phase = "closing query statement";
st.close();
}           // end update/trigger test portion

if (testType.equalsIgnoreCase("sp") || testType.equalsIgnoreCase("both"))
{        

System.out.println("Thread " + threadID + " starting stored procedure invocation process");
logMessage("Starting stored procedure invocation process");

for (int i = 1; i <= invCount ; i++)
{
try {
// Picks procedure 1 to tabCount; its returned count must equal reccount, so every table is
// expected to hold exactly recCount rows.
randCall = (int)(tabCount * Math.random()) + 1;

 phase = "executing procedure call";
 cst = con.prepareCall("{call proc" + randCall + "()}");
 rs = cst.executeQuery();
 rs.next();
 phase = "reading record count";
 callRecCount = rs.getInt(1);
 phase = "closing result set";
 rs.close();
 phase = "closing callable statement";
 cst.close();
 if (callRecCount != recCount)
 {

             System.out.println("Thread " + threadID + " incorrect record count returned from" +
                                  " procedure 'proc" + randCall + "'");
             logMessage("Thread " + threadID + " incorrect record count returned from" +
                                  " procedure 'proc" + randCall + "'");


 }
 
}

catch (SQLException e)
{
// Lock codes are skipped without a message, but the iteration still counts toward invcount and the
// progress output.
int errorcode = e.getErrorCode();
if ((errorcode == RECORD_LOCK_FAILURE1) || (errorcode == RECORD_LOCK_FAILURE2)
    || (errorcode == TABLE_LOCK_FAILURE))
{
}
else
{
     throw e;
}
}
if (i % 100 == 0)
{
System.out.println("Thread " + threadID + " performed " + i + " procedure calls");
logMessage("Performed " + i + " procedure calls");
}
}
phase = "committing test changes";
con.commit();
System.out.println("Thread " + threadID + " stored procedure invocation process complete");
logMessage("Stored procedure invocation process complete");
}
checkPoint.rendezvous();  
// The decrement, the zero test and the whole comparison run while holding threadCountSync, so just
// one thread can see zero here. That thread reads tabcount for each table through its own
// connection and compares it with updateCounter; for testtype sp no updates ran, so every slot
// still holds zero.
synchronized (threadCountSync)
{
threadCount--;
if (threadCount == 0)
{
System.out.println("Thread " + threadID + " checking update counts against update table");
logMessage("Checking update counts against update table");
phase = "creating update count test statement";
st = con.createStatement();
for (int i = 1; i <= tabCount ; i++)
{
phase = "executing update count retrieval query";
rs = st.executeQuery("select tabcount from " + username +
".updatecnt where tabnum = " + i);
rs.next();
dbUpdateCount = rs.getInt(1);
rs.close();

if (dbUpdateCount != updateCounter[i - 1])
{
 System.out.println("Thread " + threadID + " trigger 'trig" + i + "' did not fire for every update - " +
                       "trigger count: " + dbUpdateCount + " internal count: " + updateCounter[i - 1]);
 logMessage("Trigger 'trig" + i + "' did not fire for every update - " +
                       "trigger count: " + dbUpdateCount + " internal count: " + updateCounter[i - 1]);
 problemsFound = true;

}
else
{
 System.out.println("Thread " + threadID + " trigger 'trig" + i + "' fired for every update - " +
                    "trigger count: " + dbUpdateCount + " internal count: " + updateCounter[i - 1]);
 logMessage("Trigger 'trig" + i + "' fired for every update - " +
                    "trigger count: " + dbUpdateCount + " internal count: " + updateCounter[i - 1]);
}
}
phase = "closing update count test statement";
st.close();
if (!problemsFound)
{
 System.out.println("All triggers fired correctly");
 logMessage("All triggers fired correctly");
}
}
phase = "closing test connection";
con.close();
}

}

catch (NamingException e)
{
// Each handler reports the phase that failed, releases mySem if inInitBlock is set, lowers
// threadCount and leaves both rendezvous points.
System.out.println("Thread " + threadID + " failed " + phase);
logMessage("Failed " + phase);
if (inInitBlock)
{
 mySem.up();
 inInitBlock = false;
}
synchronized (threadCountSync)
{
 threadCount--;
}
syncPoint.leave();
checkPoint.leave();
return;
}
catch (SQLException ex)
{
System.out.println("Thread " + threadID + " failed " + phase);
System.out.println("Message:  " + ex.getMessage());
logMessage("SQL Exception received while " + phase);
logMessage("SQLState:   " + ex.getSQLState());
logMessage("Message:    " + ex.getMessage());
logMessage("Error code: " + ex.getErrorCode());
// The connection is closed here, with close errors ignored, and only this handler does so.
try{
   if (con != null)
   con.close();
   }
catch (SQLException z)
{}
if (inInitBlock)
{
 mySem.up();
 inInitBlock = false;
}
synchronized (threadCountSync)
{
 threadCount--;
}
syncPoint.leave();
checkPoint.leave();
return;
}
catch (ClassNotFoundException fex)
{
System.out.println("Unable to instantiate JDBC driver");
logMessage("Unable to instantiate JDBC driver");
if (inInitBlock)
{
 mySem.up();
 inInitBlock = false;
}
synchronized (threadCountSync)
{
 threadCount--;
}
syncPoint.leave();
checkPoint.leave();
return;
} 
catch (Exception e)
{
// Catches anything else thrown in the try block, including runtime exceptions, and cleans up the
// same way as the other handlers after printing the stack trace.
System.out.println("Unexpected exception received");
logMessage("Unexpected exception received");
e.printStackTrace();
if (inInitBlock)
{
 mySem.up();
 inInitBlock = false;
}
synchronized (threadCountSync)
{
 threadCount--;
}
syncPoint.leave();
checkPoint.leave();
}

}



}
