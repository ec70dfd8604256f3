/*
 * Runs one thread of a multi-threaded JDBC test in which worker threads insert, update, delete or
 * select rows in a table while another thread changes that table's schema from a script, then
 * inspects lock tables and runs a verification script. run() reads its parameters from argList,
 * opens a connection with autocommit off at the requested isolation level, and dispatches on the
 * task name. Phased tasks work on a fixed key range between four rendezvous calls on the shared
 * syncPoint, while the keep* loops run until stopflag is set, a file named endflagfile appears, or
 * an error occurs. Script-driven helpers read <object>.sql or verify.sql and join lines into
 * semicolon-terminated statements. The static fields are shared by every thread of this class;
 * stopflag and doneverify are written only while holding stopSync, so doVerify runs at most once
 * across all threads.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.StringTokenizer;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

/**
 * A single test thread whose whole behaviour is chosen by the task argument; the static fields
 * below are what lets separate instances coordinate.
 */
public class onlinecrypt1b extends ThreadParent
{
  /**
   * Shared by every thread of this class. Each phased task (insert, update, delete, select,
   * schemachange, showenc, lateconnect) calls rendezvous() four times on its normal path, so
   * adding or removing a call in one task shifts how its phases line up with all the others.
   */
  static Rendezvous syncPoint = new Rendezvous();
  /**
   * Set to true, under stopSync, by whichever thread first finishes its main work; the keep* loops
   * test it before each statement, so setting it ends them after the statement in progress.
   */
  static boolean stopflag = false;
  /**
   * Read and written only inside synchronized (stopSync) blocks together with the doVerify call,
   * so the first thread into such a block runs the verify and later threads see true and skip it.
   */
  static boolean doneverify = false;
  /**
   * Serves only as the lock object for the synchronized blocks in run(); its Integer value is
   * never read.
   */
  static Integer stopSync = new Integer(0);
  /**
   * Counts checkVST calls across all threads and numbers their output files, so the first call
   * writes vst1.out, the second vst2.out, and so on.
   */
  static int ncvst = 0;

  /**
   * Builds a string of len characters, each drawn uniformly from the 62 letters and digits in
   * randomChars by a fresh, unseeded Random, so two calls give different results. A len of zero or
   * below skips the loop and yields an empty string.
   */
  public String localRandomString(int len)
  {
// Returns a random string of characters.
     String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
     String returnVal = "";
     Random randomGen = new Random();

     for (int i = 0; i < len; i++)
      {
        int stridx = randomGen.nextInt(randomChars.length());
        returnVal += randomChars.charAt(stridx);
      }

        return returnVal;
  }

  /**
   * Reads <schemaobj>.vst, one table number per line, and for each number logs the table's name
   * from PUB."_file" and dumps that table's rows from PUB."_lock" whose flags do not contain S.
   * Each line is pasted into the SQL text unquoted, so it must be a bare number, and the first
   * SQLException abandons the remaining lines.
   */
  public void checkVST(Connection con, String schemaobj)
  {
    try
    {
      Statement    st = null;
      String selectText1 = "";
      String selectText2 = "";
      String SQLVST = schemaobj + ".vst";
      BufferedReader invst = null;
      String line = "";
      ResultSet rs = null;
  
      PrintWriter getVST = null;
      FileOutputStream vf = null;

      // Incremented before the file is opened so repeated calls get distinct names; if the file
      // cannot be created the whole JVM exits, not just this thread.
      ncvst++;
      try {
        vf = new FileOutputStream ("vst"+ncvst+".out");
        getVST = new PrintWriter (vf);
      } catch (FileNotFoundException fi)  {
          System.err.println ("Unexpected out file create error: " + fi.getMessage());
          System.exit (1);
      }

      st = con.createStatement ();

      invst = new BufferedReader(new FileReader(SQLVST));
      while((line = invst.readLine()) != null)
      {
        // Looks up the table name for the number on this line; the name goes to both the console
        // and the thread log as a heading for the lock rows that follow.
        selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + line;

        rs = st.executeQuery (selectText1);
        while (rs.next ())
        {
           System.out.println (rs.getString(1));
           logMessage (rs.getString(1));
        }
        rs.close ();

        // Lists lock rows on this table, skipping those whose flags include the letter S; the
        // query text is written to the file first, so each block of rows in vstN.out is headed by
        // the query that produced it.
        selectText2 = "SELECT * FROM PUB.\"_lock\" where \"_lock-flags\" not like '%S%' AND \"_lock-table\" = " + line;
        logMessage (selectText2);
        getVST.println (selectText2); getVST.flush();

        rs = st.executeQuery (selectText2);

        ResultSetMetaData rsmd = rs.getMetaData ();
        int tolcol = rsmd.getColumnCount ();

        while ( rs.next ())
        {
          // Every column goes to the file tab-separated, while the console shows only columns 4
          // and 8 of each row, giving a short summary beside the full dump.
          for ( int nc=1; nc<=tolcol; nc++)
          {
            getVST.print(rs.getString(nc) + "\t"); getVST.flush();
            if  (( nc == 4) || ( nc==8) )
               System.out.print(rs.getString(nc) + "\t");
          }
          getVST.println(); getVST.flush();
          System.out.println();
        }
        rs.close ();
      }
      invst.close();
      getVST.close();
      st.close ();
    } catch (SQLException ex)
      {
        logMessage ("Got SQLException in checkVST");
        logMessage ("SQLState: " + ex.getSQLState());
        logMessage ("Message:  " + ex.getMessage());
        logMessage ("Error Code:   " + ex.getErrorCode ());
        System.out.println("Got SQLException in checkVST: " + ex.getMessage());
        System.out.println(ex.getErrorCode());

      }
      catch (Exception e)
      {
        logMessage ( "checkVST, Unexpected exception received");
        System.out.println("checkVST, Unexpected exception received");
        e.printStackTrace ();
      }
  }

  /**
   * Executes each statement of <object>.sql on con without committing, so the schema change stays
   * pending until run() commits or rolls back. The first failing statement ends the script and
   * later statements are not run. When checkvst is yes in any case, checkVST then dumps the locks
   * held while the change is still open.
   */
  public void doSchemaChange (Connection con, String object, String checkvst)
  {
    PreparedStatement pst=null;
    String subphase = "";
    String SQLStmt = "";
    String SQLFILE = object+".sql";
    String line = "";
    String subSQL = "";
    BufferedReader in = null;

    try
    {
      in = new BufferedReader(new FileReader(SQLFILE));
      // Lines are trimmed and collected until one ends with a semicolon: the lines "alter table t"
      // and "add c int;" become "alter table t add c int", with the semicolon dropped. Any text
      // after the last semicolon in the file is never executed.
      while((line = in.readLine()) != null)
      {
        subSQL = line.trim();
        if (!subSQL.endsWith(";"))
        {
           SQLStmt += (subSQL + " ");
           continue;
        } else {
            // Only the last semicolon on the line is removed; an earlier one stays inside the
            // statement text sent to the driver.
            subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
            SQLStmt += subSQL;
            logMessage (SQLStmt);
            System.out.println(SQLStmt);
            pst = con.prepareStatement(SQLStmt);
            subphase = "executeUpdate";
            pst.executeUpdate();
            pst.close();
            // Clearing the buffer is what separates statements; without it every later statement
            // would carry the earlier text in front of it.
            SQLStmt = "";
        }
      }
      in.close();
      // checkvst is not null here because run() refuses to start without it; any value other than
      // yes skips the lock dump.
      if (checkvst.equalsIgnoreCase("yes"))
      {
        logMessage ("Check the VST");
        checkVST (con, object);
        logMessage ("Finish checking the VST");
      }
    } catch (SQLException ex)
    {
        logMessage ("Got SQLException in doSchemaChange");
        logMessage ("SQL Exception received while " + subphase);
        logMessage ("SQLState: " + ex.getSQLState());
        logMessage ("Message:  " + ex.getMessage());
        logMessage ("Error Code:   " + ex.getErrorCode ());
        System.out.println("Got SQLException in doSchemaChange: " + ex.getMessage());
        System.out.println(ex.getErrorCode());
    }
    catch (Exception e)
    {
       logMessage ( "doSchemaChange, Unexpected exception when" + subphase);
       System.out.println("doSchemaChange, Unexpected exception when" + subphase);
       e.printStackTrace ();
    }
  }

  //Insert rows start through end into our test table
  public void doInsert (PreparedStatement pst, int start, int end, RandomGenerator randGen)
  {
    // Binds all 17 parameters of the insert prepared in run() for each key from start to end
    // inclusive, then executes it without committing. Parameter 1 is the key itself, so running
    // the same range again targets keys already inserted. The whole loop sits in one try, so the
    // first exception ends it and later keys are not inserted; start greater than end inserts
    // nothing.
    String subphase = ""; 
    int i;
    try
    {
      for (i=start ; i<=end; i++)
      {
        subphase = "Set type";
        pst.setInt(1, i);
        pst.setLong(2, randGen.getBigint());
        // Column 3 carries the key in readable form: key 7 gives "Insert into row7".
        pst.setString(3, "Insert into row"+Integer.toString(i));
        pst.setBigDecimal(4, randGen.getBigDecimal(5));
        pst.setBoolean(5, randGen.getBoolean());
        pst.setDate(6, randGen.getDate());
        pst.setTime(7, randGen.getTime());
        pst.setTimestamp(8, randGen.getTimestamp());
        pst.setString(9, randGen.getTimestampTZ());               
        // Column 10 gets the same 16 bytes of this literal on every row, so only the other columns
        // vary between rows.
        String paramBytes = "0123456789ABCDEF";
        byte parambData[] = new byte[paramBytes.length()];
        parambData = paramBytes.getBytes();
        pst.setBytes(10, parambData);          
        // The values for parameters 11 and 12 come from randGen and are bound with setString,
        // leaving any conversion to the column type to the driver.
        pst.setString(11, randGen.getInteger(5));
        pst.setString(12, randGen.getBigDecimal(5,2));
        // Columns 13 to 17 each get their own getFixedString(50, false, 5) call, so every row
        // draws five separate values.
        pst.setString(13, randGen.getFixedString(50, false, 5));
        pst.setString(14, randGen.getFixedString(50, false, 5));
        pst.setString(15, randGen.getFixedString(50, false, 5));             
        pst.setString(16, randGen.getFixedString(50, false, 5));
        pst.setString(17, randGen.getFixedString(50, false, 5));

        subphase = "Execute the insert";
        // No commit here: rows stay in the caller's open transaction because run() turns
        // autocommit off, and run() or doVerify commits them later.
        pst.executeUpdate();
      }
    }
    catch (SQLException ex)
    {
      logMessage ("Got SQLException in doInsert");
      logMessage ("SQL Exception received while " + subphase);
      logMessage ("SQLState: " + ex.getSQLState());
      logMessage ("Message:  " + ex.getMessage());
      logMessage ("Error Code:   " + ex.getErrorCode ());
      System.out.println("Got SQLException in doInsert: " + ex.getMessage());
    }
    catch (Exception e)
    {
       logMessage ( "doInsert, Unexpected exception when" + subphase);
       System.out.println("doInsert, Unexpected exception when" + subphase);
       e.printStackTrace ();
    }
  }

  //UPDATE rows start through end in our test table
  public void doUpdate (PreparedStatement pst, int start, int end, RandomGenerator randGen)
  {
    // Updates rows with f1 from start to end inclusive using the statement from run(), where
    // parameters 1 to 16 fill f2 to f17 and parameter 17 is the key in the where clause. A key
    // with no row updates nothing and raises no error. Like doInsert it stops at the first
    // exception and leaves committing to the caller.
    String subphase = "";
    int i;
    try
    {
       for (i=start ; i<=end; i++)
       {
         subphase = "Set type";
         pst.setLong(1, randGen.getBigint());
         // For key 12, f3 becomes "Update row12", which sets updated rows apart from the "Insert
         // into row" text written by doInsert.
         pst.setString(2, "Update row"+Integer.toString(i));
         pst.setBigDecimal(3, randGen.getBigDecimal(5));
         pst.setBoolean(4, randGen.getBoolean());
         pst.setDate(5, randGen.getDate());
         pst.setTime(6, randGen.getTime());
         pst.setTimestamp(7, randGen.getTimestamp());
         pst.setString(8, randGen.getTimestampTZ());         
         
         String paramBytes = "0123456789ABCDEF";
         byte parambData[] = new byte[paramBytes.length()];
         parambData = paramBytes.getBytes();
         pst.setBytes(9, parambData);          
         pst.setString(10, randGen.getInteger(5));
         pst.setString(11, randGen.getBigDecimal(5,2));
         pst.setString(12, randGen.getFixedString(50, false, 5));
         pst.setString(13, randGen.getFixedString(50, false, 5));
         pst.setString(14, randGen.getFixedString(50, false, 5));             
         pst.setString(15, randGen.getFixedString(50, false, 5));
         pst.setString(16, randGen.getFixedString(50, false, 5));
         // The key is bound last because the where clause placeholder is the 17th in the statement
         // text built in run().
         pst.setInt(17, i);
         subphase = "Execute the update";  
         pst.executeUpdate(); 

       }
    } catch (SQLException ex)
      {
        logMessage ("Got SQLException in doUpdate");
        logMessage ("SQL Exception received while " + subphase);
        logMessage ("SQLState: " + ex.getSQLState());
        logMessage ("Message:  " + ex.getMessage());
        logMessage ("Error Code:   " + ex.getErrorCode ()); 
        System.out.println("Got SQLException in doUpdate: " + ex.getMessage());
      }
      catch (Exception e)
      {
        logMessage ( "doUpdate, Unexpected exception when" + subphase);
        System.out.println("doUpdate, Unexpected exception when" + subphase);
        e.printStackTrace ();
      } 
  }      
      
  //DELETE rows start through end from our test table
  public void doDelete (PreparedStatement pst, int start, int end)
  {
    // Deletes the row with f1 equal to each key from start to end inclusive through the
    // one-parameter statement from run(). The first exception ends the loop, the console shows
    // only its error code, and nothing is committed here.
    String subphase = "";
    int i;
    try
    {
      for (i=start; i<=end; i++)
      {
        subphase = "Set type";
        pst.setInt(1, i);
        subphase = "Execute the delete";
        pst.executeUpdate();
      }
    } catch (SQLException ex)
      {
        logMessage ("Got SQLException in doDelete");
        logMessage ("SQL Exception received while " + subphase);
        logMessage ("SQLState: " + ex.getSQLState());
        logMessage ("Message:  " + ex.getMessage());
        logMessage ("Error Code:   " + ex.getErrorCode ());
        System.out.println("Got SQLException in doDelete: " + ex.getErrorCode());

      }
      catch (Exception e)
      {
        logMessage ( "doDelete, Unexpected exception when" + subphase);
        System.out.println("doDelete, Unexpected exception when" + subphase);
        e.printStackTrace ();
      } 
  }      

//SELECT rows start through end from our test table
  public void doSelect (Connection con, String sText, int start,int end, boolean display)
  {
    // Prepares sText, which takes one integer placeholder, and runs it for each key from start to
    // end, printing every column tab-separated when display is true. Preparing happens inside the
    // method, so callers pass SQL text rather than a statement. The whole loop sits in one try, so
    // the first exception ends it.
    PreparedStatement spst = null;
    String subphase = "";
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int j, columnTotal = 0;
    int errorCode = 0; 
    boolean exceptionError = false;
    int i = start;
    
    try
    {
       subphase = "prepare statement";
       spst = con.prepareStatement(sText);
       for (i=start; (i<=end)&&(!exceptionError); i++)
       {
         subphase = "Set type";  
         spst.setInt(1, i);
         subphase = "Execute the select";
         // Each key gets its own result set, closed before the next key is queried.
         rs = spst.executeQuery ();
         rsmd = rs.getMetaData ();
         columnTotal = rsmd.getColumnCount ();
         while ( rs.next ())
         {
           for (j=1; j<=columnTotal; j++)
           {
             if (display)
               System.out.print(rs.getString(j)+"\t");
           }
           if (display)
             System.out.println ();
         }
         rs.close ();
       }
       spst.close ();
    } catch (SQLException ex)  {
          //Check whether this is record lock or schema lock
          errorCode = ex.getErrorCode();
          // These two codes get a single log line naming the key reached, for example "at 40"; any
          // other code is logged with state, message and code and echoed to the console.
          if ((errorCode != -210015) && ( errorCode != -210005))
          {
            logMessage ("Got SQLException in doSelect");
            logMessage ("SQL Exception received while " + subphase);
            logMessage ("SQLState: " + ex.getSQLState());
            logMessage ("Message:  " + ex.getMessage());
            logMessage ("Error Code:   " + ex.getErrorCode ()+" at "+i);
            System.out.println("Got SQLException in doSelect: " + ex.getMessage());
            exceptionError = true;
          } else {
               logMessage ("Either record lock or table lock: "+ ex.getErrorCode ()+" at "+ i);
          }
      } catch (Exception e)  {
         logMessage ( "doSelect, Unexpected exception when" + subphase);
         System.out.println("doSelect, Unexpected exception when" + subphase+" at "+i);
         e.printStackTrace ();
         exceptionError = true;
      } 
  }      

  /**
   * Runs each query in <object>.sql on a plain Statement and writes the query text and its rows to
   * fHandle, tab-separated, leaving out column 5 of every row. The showenc task calls it three
   * times with the same writer, so the snapshots follow one another in a single output file.
   */
  public void doShow (Connection con, String object, PrintWriter fHandle)
  {
    Statement    st = null;
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int j, columnTotal = 0;
    String subphase = "";
    String SQLStmt = "";
    String SQLFILE = object + ".sql";
    String line = "";
    String subSQL = "";
    BufferedReader inshow = null;

    try 
    {
      st = con.createStatement ();
      inshow = new BufferedReader(new FileReader(SQLFILE));

      // Statements are assembled the same way as in doSchemaChange, but every one goes to
      // executeQuery, so the file must hold only queries; a statement that returns no result set
      // throws and ends the scan.
      while((line = inshow.readLine()) != null) 
      { 
        subSQL = line.trim();
        if (!subSQL.endsWith(";"))
        {
           SQLStmt += (subSQL + " ");
           continue;
        }
        else {  //   else of if (!subSQL.endsWith(";"))
          subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
          SQLStmt += subSQL;
          logMessage (SQLStmt);
          fHandle.println (SQLStmt); fHandle.flush();
          rs = st.executeQuery (SQLStmt);
          rsmd = rs.getMetaData ();
          columnTotal = rsmd.getColumnCount ();
          while ( rs.next ())
          {
            for (j=1; j<=columnTotal; j++)
            {
               //column 5 is not written out
               if ( j!= 5)
               {
                  fHandle.print(rs.getString(j)+"\t"); fHandle.flush();
               }
            }
            fHandle.println (); fHandle.flush();
          }
          rs.close ();
          SQLStmt = "";
        }  //  else of if (subSQL.endsWith(";"))
      }  // while line = readLine
      inshow.close (); 
      st.close ();
    } catch (SQLException ex)  {
        logMessage ("Got SQLException in doShow");
        logMessage ("SQL Exception received while " + subphase);
        logMessage ("SQLState: " + ex.getSQLState());
        logMessage ("Message:  " + ex.getMessage());
        logMessage ("Error Code:   " + ex.getErrorCode ());
        // Errors are written into the same output file as the results, so a failed snapshot shows
        // up in place among the others.
        fHandle.println ("Got SQLException in doShow: " + ex.getMessage()); fHandle.flush();
      }  catch (IOException ioe) {
           // Catches a missing or unreadable <object>.sql; it comes before the Exception catch so
           // the message names the I/O problem.
           logMessage ("Unexpected I/O exception: " + ioe.getMessage());
           fHandle.println ("Unexpected I/O exception: " + ioe.getMessage()); fHandle.flush();
      } catch (Exception e)  {
           logMessage ( "Unexpected exception when" + subphase);
           fHandle.println ("Unexpected exception when" + subphase); fHandle.flush();
           e.printStackTrace ();
      }  
  }

   /**
    * Waits 30 seconds, then runs verify.sql on con, printing query rows to the console and
    * committing after every statement. Because con is the caller's connection, the first commit
    * also commits any inserts, updates or deletes the calling task still had pending.
    */
   public void doVerify (Connection con)
   {
     Statement    st = null;
     ResultSet rs = null;
     ResultSetMetaData rsmd = null;
     int j, columnTotal = 0;
     String subphase = "";
     String SQLStmt = "";
     String SQLFILE = "verify.sql";
     String line = "";
     String subSQL = "";
     BufferedReader inverify = null;

     try 
     {
       // The pause comes before the script file is opened; an interrupt only cuts it short and is
       // logged.
       Thread.sleep (30000,0);
     } catch (InterruptedException x) {
       logMessage (" Error: interrupted while sleeping");
     }
     try 
     { 
        st = con.createStatement ();
        inverify = new BufferedReader(new FileReader(SQLFILE));

        while((line = inverify.readLine()) != null) 
        { 
          subSQL = line.trim();
          if (!subSQL.endsWith(";"))
          {
            SQLStmt += (subSQL + " ");
            continue;
          }
          else {  //   else of if (!subSQL.endsWith(";"))
             subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
             SQLStmt += subSQL;
             logMessage (SQLStmt);
             System.out.println (SQLStmt);

             // Only statements beginning with lowercase "select" are read as queries; "SELECT" or
             // any other text goes to executeUpdate.
             if (SQLStmt.startsWith ("select"))
             {
               rs = st.executeQuery (SQLStmt);
               rsmd = rs.getMetaData ();
               columnTotal = rsmd.getColumnCount ();
               while ( rs.next ())
               {
                 for (j=1; j<=columnTotal; j++)
                 {                 
                  System.out.print(rs.getString(j)+"\t");
                 }
                 System.out.println ();
               }
               rs.close ();
             } else {
                 st.executeUpdate (SQLStmt);
             }
             SQLStmt = ""; 
             // Committing per statement means a later failure in the script does not undo the
             // statements before it.
             con.commit ();
           }  //  else of if (subSQL.endsWith(";"))
        }  // while line = readLine
        inverify.close ();
        st.close ();
     } catch (SQLException ex)  {
         logMessage ("Got SQLException in doVerify");
         logMessage ("SQL Exception received while " + subphase);
         logMessage ("SQLState: " + ex.getSQLState());
         logMessage ("Message:  " + ex.getMessage());
         logMessage ("Error Code:   " + ex.getErrorCode ());
         System.out.println("Got SQLException in doVerify: " + ex.getMessage());
         System.out.println(ex.getErrorCode());
       }  
       catch (Exception e)
       {
         logMessage ( "doVerify, Unexpected exception when" + subphase);
         System.out.println("doVerify, Unexpected exception when" + subphase);
         e.printStackTrace ();
       }  
   }

  //Insert rows continuously into our test table
  public void keepInsert (Connection con, PreparedStatement pst, boolean keepIgnore, RandomGenerator randGen)
  {
    // Inserts rows with keys 1, 2, 3 and so on, committing each one, until stopflag is set, a file
    // named endflagfile exists in the working directory, or an error sets exceptionflag. All three
    // conditions are checked only between statements.
    String subphase = ""; 
    int icount = 0;
    // The File object is made once but exists() runs on every pass, so creating the file at any
    // point stops the loop at its next check.
    File fexist = new File ("endflagfile");
    boolean exceptionflag = false;
    int errorCode = 0;
    
    while ((!stopflag)&&(!fexist.exists())&&(!exceptionflag))
    {
      try
      {
        // icount rises before the statement runs, so a key whose insert fails is not tried again;
        // the next pass moves on to the next key.
        icount++;
        subphase = "Set type";
        pst.setInt(1, icount);
        pst.setLong(2, randGen.getBigint());
        pst.setString(3, "Insert row"+Integer.toString (icount));
        pst.setBigDecimal(4, randGen.getBigDecimal(5));
        pst.setBoolean(5, randGen.getBoolean());
        pst.setDate(6, randGen.getDate());
        pst.setTime(7, randGen.getTime());
        pst.setTimestamp(8, randGen.getTimestamp());
        pst.setString(9, randGen.getTimestampTZ());             
        String paramBytes = "0123456789ABCDEF";
        byte parambData[] = new byte[paramBytes.length()];
        parambData = paramBytes.getBytes();
        pst.setBytes(10, parambData);          
        pst.setString(11, randGen.getInteger(5));
        pst.setString(12, randGen.getBigDecimal(5,2));
        pst.setString(13, randGen.getFixedString(50, false, 5));
        pst.setString(14, randGen.getFixedString(50, false, 5));
        pst.setString(15, randGen.getFixedString(50, false, 5));             
        pst.setString(16, randGen.getFixedString(50, false, 5));
        pst.setString(17, randGen.getFixedString(50, false, 5));

        subphase = "Execute the insert";
        pst.executeUpdate();
        // Each row is committed alone, so rows already inserted survive a later error in the loop.
        con.commit ();
      }
      catch (SQLException ex)
      {
         // With keepIgnore true, code -210065 is ignored and the loop goes on; codes -210015 and
         // -210005 always go on to the next key; any other code is logged and ends the loop. With
         // keepIgnore false, -210065 fails both tests and stops the loop like any other error.
         errorCode = ex.getErrorCode ();
         if ((errorCode != -210065)||(!keepIgnore))
         {
            if ((errorCode == -210015)||(errorCode == -210005))
                continue;
            else //received exception other than schemalock or not existing
            {
               System.out.println ("Got SQLException in keepInsert");
               logMessage ("SQL Exception received while " + subphase);
               logMessage ("SQLState: " + ex.getSQLState());
               logMessage ("Message:  " + ex.getMessage());
               logMessage ("Error Code:   " + ex.getErrorCode ());
               System.out.println("Got SQLException in keepInsert: " + ex.getMessage());
               System.out.println(ex.getErrorCode());
               exceptionflag = true;
            }
         } 
      }
      catch (Exception e)
      {
         // Any non-SQL exception also ends the loop through exceptionflag, after printing its
         // stack trace.
         logMessage ( "keepInsert, Unexpected exception when" + subphase);
         System.out.println("keepInsert, Unexpected exception when" + subphase);
         e.printStackTrace ();
        exceptionflag = true;
      }
    }
  }

//UPDATE rows continuously into our test table
  public void keepUpdate (Connection con, PreparedStatement pst, boolean keepIgnore, RandomGenerator randGen)
  {
    // Updates rows f1 = 1, 2, 3 and so on, one per pass, committing each, and stops on the same
    // three conditions as keepInsert. A key with no row updates nothing and the loop simply moves
    // on.
    String subphase = "";
    int icount = 0;
    File fexist = new File ("endflagfile");
    boolean exceptionflag = false;
    int errorCode = 0;

    while ((!stopflag)&&(!fexist.exists())&&(!exceptionflag))
    {
      try
      {
        icount++;
         subphase = "Set type";
         pst.setLong(1, randGen.getBigint());
         pst.setString(2, "Update row"+Integer.toString(icount));
         pst.setBigDecimal(3, randGen.getBigDecimal(5));
         pst.setBoolean(4, randGen.getBoolean());
         pst.setDate(5, randGen.getDate());
         pst.setTime(6, randGen.getTime());
         pst.setTimestamp(7, randGen.getTimestamp());
         pst.setString(8, randGen.getTimestampTZ());             
         String paramBytes = "0123456789ABCDEF";
         byte parambData[] = new byte[paramBytes.length()];
         parambData = paramBytes.getBytes();
         pst.setBytes(9, parambData);          
         pst.setString(10, randGen.getInteger(5));
         pst.setString(11, randGen.getBigDecimal(5,2));
         pst.setString(12, randGen.getFixedString(50, false, 5));
         pst.setString(13, randGen.getFixedString(50, false, 5));
         pst.setString(14, randGen.getFixedString(50, false, 5));             
         pst.setString(15, randGen.getFixedString(50, false, 5));
         pst.setString(16, randGen.getFixedString(50, false, 5));
         // The key is the last parameter, matching the where f1=? at the end of the update text
         // built in run().
         pst.setInt(17, icount);
         subphase = "Execute the update";
         pst.executeUpdate();
         con.commit ();
      }
      catch (SQLException ex)
      {
         // Same filter as keepInsert: -210065 is swallowed only when keepIgnore is true, -210015
         // and -210005 skip to the next key, and anything else stops the loop.
         errorCode = ex.getErrorCode ();
         if ((errorCode != -210065)||(!keepIgnore))
         {
            if ((errorCode == -210015)||(errorCode == -210005))
                continue;
            else {   //received exception other than schemalock or not existing
               System.out.println ("Got SQLException in keepUpdate");
               logMessage ("SQL Exception received while " + subphase);
               logMessage ("SQLState: " + ex.getSQLState());
               logMessage ("Message:  " + ex.getMessage());
               logMessage ("Error Code:   " + ex.getErrorCode ());
               System.out.println("Got SQLException in keepUpdate: " + ex.getMessage());
               System.out.println(ex.getErrorCode());
               exceptionflag = true;
            }
         }
      }
      catch (Exception e)
      {
         logMessage ( "keepUpdate, Unexpected exception when" + subphase);
         System.out.println("keepUpdate, Unexpected exception when" + subphase);
         e.printStackTrace ();
         exceptionflag = true;
      }
    }
  }

//DELETE rows continuously from our test table
  public void keepDelete (Connection con, PreparedStatement pst, boolean keepIgnore)
  {
    // Deletes f1 = 1, 2, 3 and so on, committing each delete, until a stop condition or error; a
    // key with no row deletes nothing and the loop carries on.
    String subphase = "";
    int icount = 0;
    File fexist = new File ("endflagfile");
    boolean exceptionflag = false;
    int errorCode = 0;

    while ((!stopflag)&&(!fexist.exists())&&(!exceptionflag))
    {
      try
      {
        icount++;
        subphase = "Set type";
        pst.setInt(1, icount);
        subphase = "Execute the delete";
        pst.executeUpdate();
        con.commit ();
      }
      catch (SQLException ex)
      {
         // Errors are sorted exactly as in keepInsert, so only a code outside the ignored and
         // skipped ones ends the loop.
         errorCode = ex.getErrorCode ();
         if ((errorCode != -210065)||(!keepIgnore))
         {
            if ((errorCode == -210015)||(errorCode == -210005))
                continue;
            else  { //received exception other than schemalock or not existing
               System.out.println ("Got SQLException in keepDelete");
               logMessage ("SQL Exception received while " + subphase);
               logMessage ("SQLState: " + ex.getSQLState());
               logMessage ("Message:  " + ex.getMessage());
               logMessage ("Error Code:   " + ex.getErrorCode ());
               System.out.println("Got SQLException in keepDelete: " + ex.getMessage());
               System.out.println(ex.getErrorCode());
               exceptionflag = true;
            }
         } 
         
      }
      catch (Exception e)
      {
         logMessage ( "keepDelete, Unexpected exception when" + subphase);
         System.out.println("keepDelete, Unexpected exception when" + subphase);
         e.printStackTrace ();
        exceptionflag = true;
      }

    }
  }


  //SELECT rows continuously from our test table
   public void keepSelect (Connection con, PreparedStatement pst, boolean keepIgnore, boolean display)
   {
      // Runs the one-key select for keys 1 to 100 over and over, committing after each read, and
      // when display is true writes every row to ST<threadID>.out. It stops on the same three
      // conditions as the other keep loops.
      String subphase = "";
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;
      int j, columnTotal = 0;
      int icount = 0;
      File fexist = new File ("endflagfile");
      boolean exceptionflag = false;
      int errorCode = 0;
      PrintWriter fHandle = null;
      FileOutputStream f = null;
      // trim() keeps surrounding spaces out of the file name: a threadID of " 3" writes ST3.out.
      String SOUTFILE = "ST"+threadID.trim()+".out";

      // The file is created only when display is true, and fHandle is written only under the same
      // display checks below, so it is never used while null.
      if (display)
      {
        try {  
          f = new FileOutputStream (SOUTFILE);
          fHandle = new PrintWriter (f);
        } catch (FileNotFoundException fi)  {
            System.err.println ("Unexpected out file create error: " + fi.getMessage());
            System.exit (1);
        }
      }  //if display

      while ((!stopflag)&&(!fexist.exists())&&(!exceptionflag))
      {
         try
         {
           icount++; 
           subphase = "Set type";
           pst.setInt(1, icount);
           subphase = "Execute the select";
           rs = pst.executeQuery ();
           rsmd = rs.getMetaData ();
           columnTotal = rsmd.getColumnCount ();
           while ( rs.next ())
           {
             for (j=1; j<=columnTotal; j++)
             {
               if (display)
               {
                 fHandle.print(rs.getString(j)+"\t"); fHandle.flush();
               }
             }
             if (display)
             {
               fHandle.println (); fHandle.flush();
             }
           }
           // Wraps the key: after key 100 is read icount becomes 0, so the next pass increments it
           // to 1 and the cycle starts again.
           if ((icount % 100)== 0)
              icount = 0;

           // Committing after each read means no transaction stays open from one key to the next.
           con.commit ();
         } catch (SQLException ex)  {
            errorCode = ex.getErrorCode();
               //Check whether this is schema lock
            if ((errorCode != -210065)||(!keepIgnore))
            {
              // These two codes restart the loop at the next key without any log entry, so a long
              // run of them leaves no trace in the log.
              if ((errorCode == -210015)||(errorCode == -210005))
                 continue;
              else //received exception other than schemalock or not existing
              {
                System.out.println ("Got SQLException in keepSelect");
                logMessage ("SQL Exception received while " + subphase);
                logMessage ("SQLState: " + ex.getSQLState());
                logMessage ("Message:  " + ex.getMessage());
                logMessage ("Error Code:   " + ex.getErrorCode ());
                System.out.println("Got SQLException in keepSelect: " + ex.getMessage());
                System.out.println(ex.getErrorCode());
                exceptionflag = true;
              }
            } 
          } catch (Exception e)  {
             logMessage ( "keepSelect, Unexpected exception when" + subphase);
             System.out.println("keepSelect, Unexpected exception when" + subphase);
             e.printStackTrace ();
             exceptionflag = true;
          } 
      }
   }


  /**
   * Plays the script <object>.sql on con one semicolon-terminated statement at a time, echoing
   * each statement and any query rows to <object>.out. A statement can also be a control word:
   * sendnotify writes a line to <object>.sig, waitfornotify blocks until a file named signalflag
   * exists, wait N sleeps N milliseconds, and commit or rollback end the transaction. Everything
   * else goes to executeUpdate and, with autocommit off, stays uncommitted until the script
   * commits.
   */
  public void doExecStaticSql (Connection con, String object)
  {
    PreparedStatement pst=null;
    String subphase = "";
    String SQLStmt = "";
    String SQLFILE = object+".sql";
    String OUTFILE = object+".out"; 
    String SIGNALFILE = object+".sig";
    String line = "";
    String subSQL = "";
    BufferedReader in = null;

    PrintWriter getHandle = null;
    FileOutputStream fn = null;
    PrintWriter notifyHandle = null;
    FileOutputStream fnotify = null;
    // signalflag is a fixed name in the working directory, so any thread running waitfornotify is
    // released by the same file, and this method does not delete it.
    File fsignal = new File ("signalflag");

    try {
      fn = new FileOutputStream (OUTFILE);
      getHandle = new PrintWriter (fn);
      // The .sig file is created or truncated when the method starts, before any sendnotify line
      // runs, and only sendnotify adds to it.
      fnotify = new FileOutputStream (SIGNALFILE);
      notifyHandle = new PrintWriter (fnotify);
    } catch (FileNotFoundException fi)  {
        // Failing to create either output file ends the whole JVM, not just this thread.
        System.err.println ("Unexpected out file create error: " + fi.getMessage());
        System.exit (1);
    }

    try
    {
      in = new BufferedReader(new FileReader(SQLFILE));
      while((line = in.readLine()) != null)
      {
         subSQL = line.trim();
         if (!subSQL.endsWith(";"))
         {
            SQLStmt += (subSQL + " ");
            continue;
         } else {
          subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
          SQLStmt += subSQL;
          logMessage (SQLStmt);
          getHandle.println (SQLStmt); getHandle.flush();
          // sendnotify is matched in lowercase only; the line is flushed at once so it reaches the
          // file before the script continues.
          if (SQLStmt.startsWith ("sendnotify"))
          {
            logMessage ("Enter sendnotify");
            notifyHandle.println ("SQL send signal");
            notifyHandle.flush();
          } else if (SQLStmt.startsWith("waitfornotify"))
          {
            logMessage ("Enter waitfornotify");
            // Polls once a second with no time limit, so the script stays here until signalflag is
            // created elsewhere.
            while (!fsignal.exists())
            {
              try {
                Thread.sleep (1000,0);
              } catch (InterruptedException x) {
                logMessage (" Error: interrupted while sleeping");
              }
            }
          } else if (SQLStmt.startsWith("wait"))
          {
            // Reached only for statements starting with wait that are not waitfornotify, because
            // that branch is tested first. The second whitespace token is the time in
            // milliseconds: "wait 5000" sleeps five seconds. A missing or non-numeric token
            // throws, and the catch below ends the script.
            logMessage("Enter wait");
            StringTokenizer strtk = new StringTokenizer(SQLStmt);
            String tk = strtk.nextToken();
            tk = strtk.nextToken();
            try {
              Thread.sleep (Integer.parseInt(tk),0);
            } catch (InterruptedException x) {
              logMessage (" Error: interrupted while sleeping");
            }
          } else if (SQLStmt.startsWith("commit")||SQLStmt.startsWith("COMMIT")||SQLStmt.startsWith("Commit"))
          {
             // Only three spellings are recognised for commit and rollback (all lowercase, all
             // uppercase, capitalised); "cOmmit" would be sent as SQL through executeUpdate.
             con.commit ();
          } else if (SQLStmt.startsWith("rollback")||SQLStmt.startsWith("ROLLBACK")||SQLStmt.startsWith("Rollback"))
          {
             con.rollback ();
          }  else if (SQLStmt.startsWith("show")||SQLStmt.startsWith("SHOW")||SQLStmt.startsWith("Show"))
          {
             // show statements are prepared and read like queries, with their rows written
             // tab-separated after the echoed statement text.
             pst = con.prepareStatement(SQLStmt);
             ResultSet rs = pst.executeQuery();
             ResultSetMetaData rsmd = rs.getMetaData();
             int TotalColumn = rsmd.getColumnCount();
             while (rs.next())
             {
               for (int n=1; n <=TotalColumn; n++)
               {
                 getHandle.print(rs.getString(n)+"\t"); getHandle.flush();
               }
               getHandle.println(); getHandle.flush();
             }
             rs.close();
             pst.close ();
          }  else if (SQLStmt.startsWith("select")||SQLStmt.startsWith("SELECT")||SQLStmt.startsWith("Select"))
          {
             pst = con.prepareStatement(SQLStmt);
             ResultSet rs = pst.executeQuery();
             ResultSetMetaData rsmd = rs.getMetaData();
             int TotalColumn = rsmd.getColumnCount();
             while (rs.next())
             {
               for (int n=1; n <=TotalColumn; n++)
               {
                 getHandle.print(rs.getString(n)+"\t"); getHandle.flush();
               }
               getHandle.println(); getHandle.flush();
             }
             rs.close();
             pst.close ();

          } else {
                // subphase is set only here, so once an update has run, any later error is logged
                // as occurring during executeUpdate.
                pst = con.prepareStatement(SQLStmt);
                subphase = "executeUpdate";
                pst.executeUpdate();
                pst.close();
          }
          SQLStmt = "";
        }  //  else of if (subSQL.endsWith(";"))
      }  // while line = readLine
      in.close();
      getHandle.close ();
      notifyHandle.close();
    } catch (SQLException ex)
    {
         logMessage ("Got SQLException in doExecStaticSql");
         logMessage ("SQL Exception received while " + subphase);
         logMessage ("SQLState: " + ex.getSQLState());
         logMessage ("Message:  " + ex.getMessage());
         logMessage ("Error Code:   " + ex.getErrorCode ());
         // The error goes into the .out file right after the echoed statement text, so the output
         // shows which statement failed.
         getHandle.println ("Got SQLException in doExecStaticSql: " + ex.getMessage());
         getHandle.println(ex.getErrorCode());
    }
    catch (Exception e)
    {
       logMessage ( "doExecStaticSql, Unexpected exception when" + subphase);
       getHandle.println("doExecStaticSql, Unexpected exception when" + subphase);
       e.printStackTrace ();
    }
    // Runs after either catch too, so the output file is closed on failure paths as well; closing
    // an already closed PrintWriter has no effect.
    getHandle.close ();
  }

  /**
   * Reads and checks this thread's parameters, connects with the chosen isolation level and
   * autocommit off, runs one task, then closes the connection. Phased tasks also join syncPoint at
   * the start and leave it at the end.
   */
  @Override
  public void run() {
    String    username = null;
    String    password = null;
    String    hostname = null;
    String    service = null;
    String    dbname = null;
    String    driverClass = null;
    String    url = null;
    String    object = null;
    String task = null;
    String checkvst = null;
    String    startText = null;
    String    endText = null;
    String    seedText = null;
    String    til=null;
    String    commitText = null;
    String    displayText = null;
    String    keepIgnoreText = null;
    String    lenText = null;
    RandomGenerator randGen = null;


    Connection con       = null;
    PreparedStatement pst = null;
    // Default used when TIL is absent or empty; the parsing below can replace it.
    int       isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    // defaultLen replaces a len of 0, which is what an absent len argument leaves.
    int len=0, defaultLen=20;
    int start=0, end=0;
    int seed=0;
    boolean   commitFlag = false;
    boolean   display = false;
    boolean   keepIgnore = false;
    String    phase = "";
    String    parmTranslated = "";

    // Thread I.D is grabbed from the field provided by ThreadParent
    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname   = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service  = (String) argList.get("$service");
    // Keys are looked up exactly as written, with the $ prefix only on the five connection values
    // above.
    driverClass = (String) argList.get("driver");
    url      = (String) argList.get("url");
    object   = (String) argList.get("object");
    task     = (String) argList.get("task");
    checkvst = (String) argList.get("checkvst");
    startText = (String) argList.get("start");
    endText = (String) argList.get("end");
    seedText = (String) argList.get("seed");
    lenText = (String) argList.get("len");
    til = (String) argList.get("TIL");
    commitText = (String) argList.get("commit");
    keepIgnoreText = (String) argList.get("keepIgnore");
    displayText = (String)argList.get("display");

    // Phased tasks join syncPoint first and pause ten seconds, while the keep tasks and execstatic
    // never join; the leave() at the end of run() uses the same task test, so the two lists must
    // be changed together.
    if (!(task.equalsIgnoreCase("keepinsert")||
          task.equalsIgnoreCase("keepupdate")||
          task.equalsIgnoreCase("keepdelete")||
          task.equalsIgnoreCase("keepselect")||
          task.equalsIgnoreCase("execstatic")))
    {
      syncPoint.join ();
      try
      {
            Thread.sleep (10000,0);
      } catch (InterruptedException x) {
         logMessage (" Error: interrupted while sleeping");
      }
    }

    try {   
      // parmTranslated names the value being parsed so the error says which one failed: end=abc
      // gives "unable to translate end record value".
      parmTranslated = "len";
      if (lenText!=null)
        len = Integer.parseInt (lenText);
      parmTranslated = "start record";
      if (startText!=null)
        start = Integer.parseInt (startText);
      parmTranslated = "end record";
      if (endText!=null)
        end = Integer.parseInt (endText);
      parmTranslated = "seed";
      if (seedText!=null)
        seed = Integer.parseInt (seedText);
      
    } catch (NumberFormatException e)
    {
      System.out.println ("Thread "+threadID+" unable to translate "+parmTranslated+" value");
      logMessage ("Unable to translate "+parmTranslated+" value");
      // Each early return first calls syncPoint.leave(), as the normal end of run() does.
      syncPoint.leave ();
      return;
    }
    // These three switches depend only on whether the argument is present, not on its value, so
    // commit=no still turns committing on.
    if ( commitText!=null)
      commitFlag = true;
    if (keepIgnoreText!= null)
      keepIgnore = true;
    if (displayText != null)
      display = true;
    // A missing or empty TIL means the default READ UNCOMMITTED, and unknown values end the
    // thread after leaving syncPoint.
    if (til == null)
      til = "";
    // Matching ignores case: "rc" or "RC" selects READ COMMITTED, and "s" or "S" selects
    // SERIALIZABLE.
    if (til.equalsIgnoreCase("RU"))
      isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else if (til.equalsIgnoreCase("RC"))
      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    else if (til.equalsIgnoreCase("RR"))
      isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    else if (til.equalsIgnoreCase("S"))
      isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    else if (!til.equals(""))
    {
      //Check for invalid TIL
      System.out.println("Thread "+threadID+"Invalid transaction isolation level "+
                         "specified: "+til);
      logMessage("Invalid transaction isolation level specified: "+til);
      syncPoint.leave ();
      return;
    } else
    {
      System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }
    // All required parameters are checked together so the message lists every absent one; with
    // object, task and seed absent it reads "missing parameters: object task seed". The four
    // connection strings must be non-empty, the rest need only be present.
    if ( (username.equals(""))  ||
         (dbname.equals(""))    ||
         (hostname.equals(""))    ||
         (service.equals(""))       ||
         (driverClass==null)      ||
         (url == null)         ||
         (object == null)       ||
         (task == null)        ||
         (seedText==null)     ||
         (checkvst==null)     )
    {
      String errorString =  "sqlencryptverify1 - missing parameters:";
      if (username.equals(""))    errorString += " username";
      if (dbname.equals(""))      errorString += " dbname";
      if (hostname.equals(""))      errorString += " hostname";
      if (service.equals(""))       errorString += " service";
      if (object==null)      errorString  += " object";
      if (task==null)      errorString  += " task";
      if (seedText==null)       errorString  += " seed";
      if (checkvst ==null) 	errorString += " checkvst";
      if (driverClass==null)       errorString += " driver";
      if (url==null)            errorString += " url";
      System.out.println(errorString);
      logMessage (errorString);

      syncPoint.leave();
      return;
    }


    // An explicit len=0 is treated the same as an absent len.
    if ( len==0)
    {
       logMessage("String length not specified - assuming 50 bytes");
       len = defaultLen;
    }
// Log the thread arguments.
    logMessage ("Username: " + username);
    logMessage("Database: " + dbname);
    logMessage ("Host:     " + hostname);
    logMessage ("Service:  " + service);
    logMessage ("Driver class: "+driverClass);
    logMessage ("URL: " + url);
    logMessage ("task: "+task);
    logMessage("checkvst: " + checkvst);
    logMessage("object: "+object);
    logMessage("start rec: " + Integer.toString(start));
    logMessage("end rec: " + Integer.toString(end));
    logMessage("String length: " + len);
    logMessage("Commit: " + commitFlag);
    logMessage ("Ignore schema lock: "+ keepIgnore);
    logMessage("Display for select: " + display);

    // lateconnect makes its first two rendezvous calls before opening the connection, so its
    // connection is created only after those two calls return; its other two come later in the
    // task.
    if (task.equalsIgnoreCase("lateconnect"))
    {
      syncPoint.rendezvous();
      syncPoint.rendezvous();
    }
    
    try
    {
// Load the JDBC driver class
      Class.forName(driverClass);
      // phase feeds the outer SQLException message, so a failure is reported with the step that
      // was running.
      phase      = "creating connection";
// Establish a connection to the database that is to be queried
      con = DriverManager.getConnection(url, username, password);
      logMessage("IS CONNECTED");
      // Isolation is set before autocommit is turned off; from here on each task works in explicit
      // transactions that it commits or rolls back itself.
      con.setTransactionIsolation(isolationLevel);
      con.setAutoCommit(false);
      // The level is read back from the connection so the log shows what the driver actually
      // applied, which may differ from the one requested; any other value falls to the default
      // branch.
      int currentTIL = con.getTransactionIsolation();
      switch (currentTIL)
      {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
          logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
          break;
        case Connection.TRANSACTION_READ_COMMITTED:
          logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
          break;
        case Connection.TRANSACTION_REPEATABLE_READ:
          logMessage("Transaction isolation set to TRANSACTION_REPEAobject_READ");
          break;
        case Connection.TRANSACTION_SERIALIZABLE:
          logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
          break;
        default:
          logMessage("Transaction isolation set to nothing");
      }
      // One generator per thread, built from the required seed argument and passed to every insert
      // and update helper.
      randGen = new RandomGenerator(seed);

      // insert task: a first round of rows, two rendezvous calls around the schema change, a
      // second round and a failText select, two more calls, then a third round. Every round uses
      // the same key range, so later rounds target keys the first round already inserted.
      if(task.equalsIgnoreCase("insert"))
      {
        String failText = "select * from pub.Tcacheverify where id = ?";
        // The 17 placeholders match the 17 parameters bound in doInsert, so the table named by
        // object must take its columns in that order.
        String stmtText = "insert into "+object+" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        pst = con.prepareStatement (stmtText);
        doInsert (pst, start,end, randGen);
        logMessage("Done 1st round insert");
        syncPoint.rendezvous();
        logMessage("Wait for the schema change");
        syncPoint.rendezvous();
        doInsert (pst, start, end, randGen);
        logMessage("Done 2nd round insert");
        logMessage("Select from pub.Tfail, expect errors");
        doSelect (con, failText,start, end,display);

        syncPoint.rendezvous();
        logMessage("Wait for schema change commit");
        syncPoint.rendezvous();
        doInsert (pst, start,end, randGen);
        // Only the first thread here sets stopflag, and because doneverify is checked under the
        // same lock only the first runs doVerify; every thread still sleeps ten seconds while
        // holding the lock, so threads pass through this block one at a time.
        synchronized (stopSync)
        {
          logMessage ("Thread "+threadID+" enters synchronized to verify the new object");
          {
           if (!stopflag)
           {
             logMessage ("Thread "+threadID+" does verify");
             stopflag = true;
           }
           try
            {
               Thread.sleep (10000,0);
            } catch (InterruptedException x) {
               logMessage ("Interrupted while sleeping");
            }

            if (!doneverify)
            {
               doVerify (con); 
               doneverify = true; 
            } 
          }
        }
        // Commits whatever the third round left pending; if doVerify ran on this connection it has
        // already committed the earlier rounds.
        con.commit();
        pst.close ();
      }  // if task ==insert

      else if(task.equalsIgnoreCase("schemachange"))
      {
          // schemachange: waits at the first rendezvous, applies <object>.sql without committing,
          // passes the second and third, then commits if the commit argument is present or rolls
          // back otherwise, re-checks the lock tables and passes the fourth.
          logMessage ("Wait at rendezvous");
          syncPoint.rendezvous ();
          logMessage ("Do change schema");
          doSchemaChange (con, object, checkvst);
          logMessage ("Done change schema but not commit");

          syncPoint.rendezvous ();
          logMessage ("Wait at rendezvous");
          syncPoint.rendezvous ();
          if (commitFlag)
          {
            logMessage ("Commit the schema change");
            con.commit();
          }
          else
          {
            logMessage("Rollback the schema change");
            con.rollback();
          }

          logMessage("transaction ended!");

          logMessage("Check VST again to make sure the locks are all released");
          System.out.println("Check VST again to make sure the locks are all released");
          // This call writes a new vstN.out file, separate from any written during doSchemaChange,
          // so lock state before and after the transaction ends can be compared.
          checkVST(con, object); 
          syncPoint.rendezvous ();
          //Flag all threads to stop when finish work
          synchronized (stopSync)
          {
            logMessage ("Thread "+threadID+" enters synchronized to flag stop");
            if (!stopflag)
               stopflag = true;
          }
       }  //if task==schemachange
       else if(task.equalsIgnoreCase("showenc"))
       {
          // showenc: writes snapshots of the queries in <object>.sql to <object>.out at three
          // points between its rendezvous calls, then ends its transaction and flags stop.
          PrintWriter fHandle = null;
          FileOutputStream f = null;
          try {
            f = new FileOutputStream (object+".out");
            fHandle = new PrintWriter (f);
          } catch (FileNotFoundException fi)  {
            System.err.println ("Unexpected out file create error: " + fi.getMessage());
            System.exit (1);
          }
          
  // Dump the key information before schema change
          doShow (con, object, fHandle); 
          logMessage("Done 1st round show");
          syncPoint.rendezvous();
          syncPoint.rendezvous();
          doShow (con, object, fHandle);
          logMessage("Done 3nd round show");
   
          syncPoint.rendezvous();
          logMessage("Wait!!");
          syncPoint.rendezvous();
          doShow (con, object, fHandle);
          logMessage("Done 4th round show");
   
  // Done with show, either rollback or commit the work
          logMessage("Show encrypt does not depend on transaction, but still test with commit/rollback");
          if (commitFlag)
          {
             logMessage ("Commit the schema change");
             con.commit();
          }
          else
          {
             logMessage("Rollback the schema change");
             con.rollback();
          }
          logMessage("transaction ended!");
// Flag all threads to stop when finish work
          synchronized (stopSync)
          {
            logMessage ("Thread "+threadID+" enter synchronized to flag stop");
            if (!stopflag)
              stopflag = true;
          }
          fHandle.close ();
       } else if (task.equalsIgnoreCase("lateconnect"))
       {
         // lateconnect: the first prepare may fail and is only logged, because the statement is
         // prepared again after the fourth rendezvous call and that second prepare is the one used
         // for inserts.
         String stmtText = "insert into "+object+" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         phase = "Pass Connection, now prepare the statement";

         try {
           pst = con.prepareStatement(stmtText);
         } catch (SQLException ex)
         {
           logMessage ("SQL Exception received while " + phase);
           logMessage ("SQLState: " + ex.getSQLState());
           logMessage ("Message:  " + ex.getMessage());
           logMessage ("Error Code:   " + ex.getErrorCode ());
           System.out.println("Got SQLException in late connect when prepare statment: " + ex.getMessage());
         }

         syncPoint.rendezvous();
         logMessage("Wait for schema change commit");
         syncPoint.rendezvous();
         phase = "prepare statement again after schema change commit";
         pst = con.prepareStatement(stmtText);
         doInsert (pst, start,end, randGen);
         try {
           // Waits a minute after inserting, then another minute inside the stopSync block before
           // the one-time verify, so this task holds the lock longer than the other phased tasks.
           Thread.sleep (60000,0);
         } catch (InterruptedException x) {
            logMessage ("Interrupted while sleeping"); 
         }
         synchronized (stopSync)
         {
           logMessage ("Thread "+threadID+" enters synchronized to verify the new object");
           {
             if (!stopflag)
             {
               logMessage ("Thread "+threadID+" does verify");
               stopflag = true;
             }
             try
             {
               Thread.sleep (60000,0);
             } catch (InterruptedException x) {
               logMessage ("Interrupted while sleeping");
             }

             if (!doneverify)
             {
               doVerify (con);
               doneverify = true;
             }
           }
         }
         con.commit();
         pst.close ();
       }  //if task ==lateconnect
       else if (task.equalsIgnoreCase("update"))
       {
         // update task mirrors insert with doUpdate in place of doInsert; the statement sets f2 to
         // f17 and keys on f1, in the order doUpdate binds its parameters.
         String failText = "select * from pub.Tcacheverify where id = ?";
         String stmtText = "update "+object+" set "+
                           "f2=?,f3=?,f4=?,f5=?,f6=?,f7=?,f8=?,"+
                           "f9=?,f10=?,f11=?,f12=?,f13=?,f14=?,"+
                           "f15=?,f16=?,f17=? where f1=?";
         pst = con.prepareStatement (stmtText);
         doUpdate (pst, start, end, randGen);
         logMessage ("Done 1st round update");
         
         syncPoint.rendezvous();
         logMessage ("Wait for the schema change");
         syncPoint.rendezvous();
         doUpdate (pst, start,end, randGen);
         logMessage ("Done 2nd round update");
         logMessage("Select from pub.Tfail, expect errors");
         doSelect (con, failText,start, end,display);
        
         syncPoint.rendezvous();
         logMessage("Wait for schema change commit");
         syncPoint.rendezvous();
         doUpdate (pst, start,end, randGen);
         synchronized (stopSync)
         {
           logMessage ("Thread "+threadID+" enters synchronized to verify the new object");
           {
             if (!stopflag)
             {
                logMessage ("Thread "+threadID+" does verify");
                  stopflag = true;
             }
             try
             {
                 Thread.sleep (10000,0);
             } catch (InterruptedException x) {
                 logMessage ("Interrupted while sleeping");
             }
  
             if (!doneverify)
             {
                 doVerify (con);
                 doneverify = true;
             }
           }
         }
         con.commit();
         pst.close ();
       } // if task==update
       else if (task.equalsIgnoreCase("delete"))
       {
         // delete task mirrors insert with doDelete; each round deletes the same key range, so
         // later rounds target keys an earlier round already removed.
         String failText = "select * from pub.Tcacheverify where id = ?";
         String stmtText = "delete from "+object+" where f1 = ?";
         pst = con.prepareStatement (stmtText);
         doDelete (pst, start, end);
         logMessage ("Done 1st round delete");
         
         syncPoint.rendezvous();
         logMessage ("Wait for the schema change");
         syncPoint.rendezvous();
         doDelete (pst, start, end);
         logMessage("Done 2nd round delete");
         logMessage ("Select from pub.Tfail, expect errors");
         doSelect (con, failText,start,end,display);
        
         syncPoint.rendezvous();
         logMessage ("Wait for schema change commit");
         syncPoint.rendezvous();
         doDelete (pst, start,end);
         synchronized (stopSync)
         {
          logMessage ("Thread "+threadID+" enters synchronized to verify the new object");
          {
           if (!stopflag)
           {
               logMessage ("Thread "+threadID+" does verify");
               stopflag = true;
           }
           try
           {
               Thread.sleep (10000,0);
           } catch (InterruptedException x) {
               logMessage ("Interrupted while sleeping");
           }
  
           if (!doneverify)
           {                 
             doVerify (con);
             doneverify = true;
           }
          }
        }
        con.commit();
        pst.close ();
       } // if task==delete
       else if (task.equalsIgnoreCase("select"))
       {
         // select task: doSelect prepares stmtText itself on each call. The second round passes
         // display false, so only the first and last rounds print rows.
         String failText = "select * from pub.Tcacheverify where id = ?";
         String stmtText = "select * from "+object+" where f1 = ?";
         pst = con.prepareStatement (stmtText);
         doSelect (con, stmtText,start,end,display);  
         logMessage ("Done 1st round select");
         
         syncPoint.rendezvous();
         logMessage ("Wait for the schema change");
         syncPoint.rendezvous();
         doSelect (con, stmtText,start,end,false);
         logMessage ("Done 2nd round select");
         logMessage("Select from pub.Tfail, expect errors");
         doSelect (con, failText,start,end,display); 
        
         syncPoint.rendezvous();
         logMessage ("Wait for schema change commit");
         syncPoint.rendezvous();
         doSelect (con, stmtText,start,end,display);

         synchronized (stopSync)
         {
          logMessage ("Thread "+threadID+" enters synchronized to verify the new object");
          {
           if (!stopflag)
           {
               logMessage ("Thread "+threadID+" does verify");
               stopflag = true;
           }
           try
           {
               Thread.sleep (10000,0);
           } catch (InterruptedException x) {
               logMessage ("Interrupted while sleeping");
           }
  
           if (!doneverify)
           {                 
             doVerify (con);
             doneverify = true;
           }
          }
        }
        con.commit();
        pst.close ();
       } // if task==select
       else if (task.equalsIgnoreCase("keepinsert"))
       {
         // Each keep task prepares one statement and hands it to its loop, which returns only on a
         // stop condition or error; since the loops commit every statement, nothing is left
         // pending when the connection closes below.
         String stmtText = "insert into "+object+" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         pst = con.prepareStatement (stmtText);
         keepInsert (con, pst,keepIgnore,randGen); 
       }
       else if (task.equalsIgnoreCase("keepupdate"))
       {
         String stmtText = "update "+object+" set "+
                           "f2=?,f3=?,f4=?,f5=?,f6=?,f7=?,f8=?,"+
                           "f9=?,f10=?,f11=?,f12=?,f13=?,f14=?,"+
                           "f15=?,f16=?,f17=? where f1=?";
         pst = con.prepareStatement (stmtText);
         keepUpdate (con, pst,keepIgnore,randGen); 
       }
       else if (task.equalsIgnoreCase("keepdelete"))
       {
         String stmtText = "delete from "+object+" where f1 = ?";
         pst = con.prepareStatement (stmtText);
         keepDelete (con, pst, keepIgnore);  
       }
       else if (task.equalsIgnoreCase("keepselect"))
       {
         String stmtText = "select * from "+object+" where f1 = ?";
         pst = con.prepareStatement (stmtText);
         keepSelect (con, pst, keepIgnore, display);  
       }
       else // execstatic and any other task
       {
         // Any task name not matched above runs the static script, and after it finishes stopflag
         // is set so keep loops in other threads end.
         doExecStaticSql (con, object);
         synchronized (stopSync)
         { 
           if (!stopflag)
             stopflag = true;
         }      
      }  // task==execstatic

    } catch (SQLException ex)
            {     //catch SQL  exception 
              // Any SQL failure in the task ends it, and its remaining rendezvous calls are
              // skipped; phase shows the last step that was recorded.
              System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+ex.getMessage());
              logMessage ("SQL Exception received while " + phase);
              logMessage ("SQLState: " + ex.getSQLState());
              logMessage ("Message:  " + ex.getMessage());
              logMessage ("Error Code:   " + ex.getErrorCode ());
            } catch (ClassNotFoundException fex)
            {
                // Reached when the class named by the driver argument cannot be loaded.
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            }  catch (Exception e)
            {
               System.out.println("Unexpected exception received");
               logMessage("Unexpected exception received");
               e.printStackTrace ();
            }

     try
     {
        // Closing sits in its own try so it also runs after a task has failed.
        phase = "Close the connection";
        con.close();
    } catch (SQLException ex)
      {
         System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+ex.getMessage());
         logMessage ("SQL Exception received while " + phase);
         logMessage ("SQLState: " + ex.getSQLState());
         logMessage ("Message:  " + ex.getMessage());
         logMessage ("Error Code:   " + ex.getErrorCode ());
      }           
      catch (Exception e)
      {
          System.out.println("Unexpected exception received");
          logMessage("Unexpected exception received");
          e.printStackTrace ();
      }
      // Matches the join at the start of run(): only tasks that joined syncPoint leave it here.
      if (!(task.equalsIgnoreCase("keepinsert")||
            task.equalsIgnoreCase("keepupdate")||
            task.equalsIgnoreCase("keepdelete")||
            task.equalsIgnoreCase("keepselect")||
            task.equalsIgnoreCase("execstatic")))
      {
        syncPoint.leave();
        logMessage ("leave syncPoint and disconnect");
      }
  }  //end run()
}
