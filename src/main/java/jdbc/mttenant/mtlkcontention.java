/*
 * Runs one client thread of a multi-threaded JDBC update test against a multi-tenant table, using
 * either a plain connection or an XA branch. The run method reads its settings from argList and
 * connects. It waits at a shared Rendezvous until the expected number of threads has joined, then
 * writes a one-time start file. It then calls doUpdate, which steps through a record range, binds
 * parameters through doSetTypes and ends each batch through endRegTran or endXaTran. Static fields
 * shared by all threads count the joiners, make the start signal happen once per process, and bind
 * and unbind the XA data source once. The call order run → doUpdate →
 * doSetTypes/endRegTran/endXaTran relies on auto-commit being turned off in run beforehand.
 */
package jdbc.mttenant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;
import jdbc.largedbutils.RandomGenerator;
import jdbc.largedbutils.RandomLob;

/**
 * Each instance is one client thread. The statics below are shared by every thread in the process
 * and coordinate startup, the single start-file signal and the one-time data source binding and
 * unbinding.
 */
public class mtlkcontention extends ThreadParent
{
   
   /**
    * Counts threads that have called syncPoint.join. It is incremented under nusercountSync,
    * polled in run until it reaches nuser, and set back to 0 after the first rendezvous.
    */
   static int nusercount = 0;
   /**
    * Lock object for nusercount. It is a distinct Integer instance created with new, so it is not
    * shared with other boxed zeros.
    */
   static Integer nusercountSync = new Integer(0);
   /**
    * Each thread joins this once, calls rendezvous on it twice, and leaves it either after
    * disconnecting or when XA binding fails.
    */
   static Rendezvous syncPoint = new Rendezvous();
   /**
    * Set by the first thread that gets past the second rendezvous, so launchsignal runs once per
    * process; guarded by clientflagSync.
    */
   static boolean clientflag = false;
   static Integer clientflagSync = new Integer(0);
   /**
    * Stream and writer used only by launchsignal; the fHandle parameters and locals in the other
    * methods shadow this field.
    */
   static FileOutputStream f = null;
   static PrintWriter fHandle = null;
   /**
    * Guards bindingDone, unbindingDone and helper in XA mode.
    */
   final static Integer syncObj = new Integer(0); 
   /**
    * The first XA thread to enter the syncObj block binds the data source and sets this, so later
    * threads reuse the shared helper.
    */
   static boolean bindingDone = false;
   static boolean unbindingDone = false;
   /**
    * Created by the binding thread and then used by every XA thread to obtain its XAConnection and
    * Xid, and to unbind at the end.
    */
   static JTAHelper helper = null;
   /**
    * Serializes driver loading and DriverManager.getConnection for regular connections, so threads
    * connect one at a time.
    */
   static Integer connectSync = new Integer(0);
   public mtlkcontention()
   {
   }
   /**
    * Builds len characters, each drawn uniformly from the 62 letters and digits by a fresh
    * unseeded Random, so the result does not follow the seed argument; for example len 3 might
    * give "a9Q". A len of 0 or less returns an empty string.
    */
   public String localRandomString(int len)
   {
      final String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789"+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String returnVal = "";
      Random randomGen = new java.util.Random();
      for (int i = 0; i < len; i++)
      {
         int stridx = randomGen.nextInt(randomChars.length());
         returnVal = returnVal + randomChars.charAt(stridx);
      }
      return returnVal;
   }

   /**
    * Creates or truncates the file "sqlflag" in the working directory and writes the line "All SQL
    * clients are running" to it. It runs once per process, when the clientflag check lets the
    * first thread through after the second rendezvous.
    */
   private void launchsignal()
   {
      try
      {
         f = new FileOutputStream("sqlflag");
         fHandle = new PrintWriter(f);
      }
      catch( FileNotFoundException fi )
      {
         System.err.println("Unexpected out file create error: " + fi.getMessage());
         // On a create failure the thread leaves syncPoint, and then System.exit(1) ends the whole
         // process, not just this thread.
         syncPoint.leave();
         System.exit(1);
      }
      fHandle.println("All SQL clients are running");
      fHandle.flush();
      fHandle.close();
   }
   
   /**
    * Ends the current local transaction on con: it commits when commitFlag is set and rolls back
    * otherwise, and recid is used only in the log lines. An SQLException is written to both logs
    * and swallowed, so doUpdate carries on with the next batch. This relies on auto-commit having
    * been turned off in run.
    */
   public void endRegTran(Connection con, boolean commitFlag, int recid, 
      PrintWriter fHandle)
   {
     // subphase records which step was running, so the catch block can name it in its message.
     String subphase = null;
     try
     {
       if (commitFlag)
       {
         subphase = "Commit the work";
         con.commit();
         logMessage("Done commit at row " + recid + " ");
         fHandle.println("Done commit at row " + recid + " ");
         fHandle.flush();
       }
       else
       {
         subphase = "Rollback the work";
         con.rollback();
         logMessage("Done rollback at row " + recid + " ");
         fHandle.println("Done rollback at row " + recid + " ");
         fHandle.flush();
       }
     }
     catch( SQLException ex )
     {
       logMessage("SQL Exception received while " + 
                           subphase);
       logMessage("SQLState: " + ex.getSQLState());
       logMessage("Message:  " + ex.getMessage());
       logMessage("Error Code:   " + ex.getErrorCode());
       fHandle.println("SQL Exception received while " + subphase);
       fHandle.println("SQLState: " + ex.getSQLState());
       fHandle.println("Message:  " + ex.getMessage());
       fHandle.println("Error Code:   " + ex.getErrorCode());
       fHandle.flush();
     }
   } // endRegTran
   
   
   /**
    * Completes one XA branch: end with TMSUCCESS, then prepare, then a two-phase commit or a
    * rollback chosen by commitFlag. An XAException at any step is printed, logged and swallowed,
    * so the later steps are skipped. doUpdate restarts the same xid with TMNOFLAGS right after
    * this returns.
    */
   public void endXaTran(XAResource xaRes, Xid xid, boolean commitFlag, 
                             int recid, PrintWriter fHandle)
   {
     String subphase = null;
     
     try
     {
       subphase = "End XA resource";
       logMessage("End resource transaction");
       fHandle.println("End resource transaction");
       fHandle.flush();
       // The XA protocol needs the branch dissociated with end before it can be prepared.
       xaRes.end(xid, XAResource.TMSUCCESS);
 
       subphase = "Preapre XA resource";
       logMessage("Prepare resource");
       fHandle.println("Prepare resource");
       fHandle.flush();
       // The vote returned by prepare is not examined; whether to commit or roll back rests only
       // on commitFlag.
       xaRes.prepare(xid);
       
       if (commitFlag)
       {
         subphase = "Commit the work";
         // The false argument asks for a two-phase commit of the branch that was just prepared.
         xaRes.commit(xid, false);
         logMessage("Done xa commit at row " + recid + " ");
         fHandle.println("Done xa commit at row " + recid + " ");
         fHandle.flush();
       }
       else
       {
         subphase = "Rollback the work";
         xaRes.rollback(xid);
         logMessage("Done xa rollback at row " + recid + " ");
         fHandle.println("Done xa rollback at row " + recid + " ");
         fHandle.flush();
       }
     } 
     catch( XAException xe )
     {
       System.out.println("XAException received at " 
                          + subphase);
       logMessage("XAException received at " 
                          + subphase);
       fHandle.println("XAException received at " 
                          + subphase);
       fHandle.flush();
       xe.printStackTrace();
     } 

   } // endXaTran
   

// This method binds a value to every parameter of the prepared
// statement. The first three parameters always get the set id,
// the group id and the tenant name; the 6th and 19th parameters
// get a string prefixed with set id, group id and tenant name.
// The other parameters follow the data type list, a comma
// separated list of the following codes (case sensitive):
//
// 'i': For integer type, set to the record id
// 'iv': For random integer type
// 'l': For bigint type
// 'c': For a common character type holding the task and record id
// 'cf': For fixed width character type with the width specified by 
//       len
// 'cfl': For fixed width character type with the width len + 10000
// 'cv': For variable width character type with the width specified 
//       by len
// 'd': For decimal value type
// 'B': For logical value type
// 'D': For date type
// 'T': For time type 
// 'DT': For datetime type 
// 'DTTZ': For datetime with time zone type 
// 'b': For a fixed piece of 16 byte values 
// 'bl': for a blob type
// 'cl': For lob character type
// 'A?n': for an array with n elements, where ? is one of
//        c, i, l, B, d, D, T, DT and DTTZ
//
   public void doSetTypes(PreparedStatement pst, 
                          Vector vtypes,
                          RandomGenerator randGen,
                          RandomLob randGenLob,
                          int recid,
                          int len,
                          String task,
                          long setid,
                          long groupid,
                          String tnname
                          ) throws SQLException
   {
     // JDBC parameters are 1-based, hence i+1. One parameter is bound per entry of vtypes, so the
     // list needs exactly one code per placeholder. Positions 0, 1, 2, 5 and 18 are tested before
     // any code, so the codes at those positions are never read. Example: "l,l,c,i,cf,cv" binds
     // setid, groupid and tnname, then recid, then a fixed string, and then the prefixed string at
     // position 6 in place of the cv code.
     for(int i = 0; i < vtypes.size(); i++){
       if (i == 0){
         pst.setLong(i+1, setid);
       }else if (i == 1){
         pst.setLong(i+1, groupid);
       }else if (i == 2){
         pst.setString(i+1, tnname);
       }else if ((i == 5)){
         // Builds the prefix with no separator: setid 3, groupid 7 and tnname "T1" give "37T1",
         // which is followed by a fixed string of width len. As a result, set/group pairs 3/17 and
         // 31/7 produce the same prefix.
         String ptenant = Long.toString(setid) + 
            Long.toString(groupid) + tnname; 
         pst.setString(i+1, ptenant + 
             randGen.getFixedString(len, 
             false, 5));
       }else if ((i == 18)){
         String ptenant = Long.toString(setid) + 
            Long.toString(groupid) + tnname; 
         pst.setString(i+1, ptenant + 
             randGen.getVariableString(len, 
             false, 5));
       }else if(((String)vtypes.get(i)).equals("i"))
       {
         pst.setInt(i+1, recid);
       }
       else if(((String)vtypes.get(i)).equals("iv"))
       {
         pst.setInt(i+1, randGen.getInteger());
       }
       else if(((String)vtypes.get(i)).equals("l"))
       {
         pst.setLong(i+1, randGen.getBigint());
       }
       else if(((String)vtypes.get(i)).equals("c"))
       {
           // The task is compared case-insensitively; recid 42 with task "update" gives "Update
           // Rec 42". Any task other than insert or update gives "XXXXXXXXXX 42".
           if(task.equalsIgnoreCase("insert"))
              pst.setString(i+1, "Insert Rec " + Integer.toString(recid));
           else if(task.equalsIgnoreCase("update"))
              pst.setString(i+1, "Update Rec " + Integer.toString(recid));
           else 
              pst.setString(i+1, "XXXXXXXXXX " + Integer.toString(recid));
       }
       else if(((String)vtypes.get(i)).equals("cf"))
       {
           pst.setString(i+1,
                       randGen.getFixedString(len, false, 5));
       }
       else if(((String)vtypes.get(i)).equals("cfl"))
       {
           // The width is len plus 10000, so the default len of 20 yields a 10020-character
           // string.
           pst.setString(i+1,
                       randGen.getFixedString(len+10000, 
                                          false, 
                                          5));
       }
       else if(((String)vtypes.get(i)).equals("cv"))
       {
           pst.setString(i+1,
                       randGen.getVariableString(len, 
                                                 false, 5));
       }
       else if(((String)vtypes.get(i)).equals("d"))
       {
           pst.setBigDecimal(i+1,
                       randGen.getBigDecimal(5));
       }
       else if(((String)vtypes.get(i)).equals("B"))
       {
           pst.setBoolean(i+1,
                       randGen.getBoolean());
       }
       else if(((String)vtypes.get(i)).equals("D"))
       {
           pst.setDate(i+1,
                       randGen.getDate());
       }
       else if(((String)vtypes.get(i)).equals("T"))
       {
           pst.setTime(i+1, randGen.getTime());
       }
       else if(((String)vtypes.get(i)).equals("DT"))
       {
           pst.setTimestamp(i+1, 
                       randGen.getTimestamp());
       }
       
       else if(((String)vtypes.get(i)).equals("DTTZ"))
       {
           pst.setString(i+1, 
                       randGen.getTimestampTZ());
       }
       
       else if(((String)vtypes.get(i)).equals("b"))
       {
         // Every "b" parameter gets the same 16 bytes: the characters of this string encoded with
         // the platform default charset.
         final String paramBytes = "0123456789ABCDEF";
         byte[] parambData = new byte[paramBytes.length()];
         parambData = paramBytes.getBytes();
         pst.setBytes(i+1, parambData);
       }
       else if (((String)vtypes.get(i)).equals("bl"))
       {
         String ptenant = Long.toString(setid) + 
            Long.toString(groupid) + tnname; 
         // The stream length passed to setBinaryStream must match what getBlob produces, which is
         // 8192 bytes seeded with the tenant prefix; setAsciiStream below follows the same rule
         // for the clob.
         pst.setBinaryStream(i + 1, randGenLob.getBlob(8192, ptenant), 8192);
       }
       else if (((String)vtypes.get(i)).equals("cl"))
       {
         String ptenant = Long.toString(setid) + 
            Long.toString(groupid) + tnname; 
         pst.setAsciiStream(i + 1, randGenLob.getClob(8192, ptenant), 8192);
       }
       else if (((String)vtypes.get(i)).substring(0,2).equals("Ac"))
       {
         // Each array element is 18 characters; "Ac4" parses nelem as 4.
         final int alen = 18; 
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
         String fixstr = randGen.getFixedString(alen, false, 0, nelem);
         pst.setString(i+1, fixstr);
       }
       else if (((String)vtypes.get(i)).substring(0,2).equals("Ai"))
       {
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
         pst.setString(i+1, randGen.getInteger(nelem));
       }
       else if (((String)vtypes.get(i)).substring(0,2).equals("Al"))
       {
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
         pst.setString(i+1, randGen.getBigint(nelem));
       }
       else if (((String)vtypes.get(i)).substring(0,2).equals("AB"))
       {
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
         pst.setString(i+1, randGen.getBoolean(nelem));
       }
       else if (((String)vtypes.get(i)).substring(0,2).equals("Ad"))
       {
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
         pst.setString(i+1, randGen.getBigDecimal(nelem, 2));
       }
       else if (((String)vtypes.get(i)).substring(0,2).equals("AD")
                && !((String)vtypes.get(i)).startsWith("ADT"))
       {
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
         pst.setString(i+1, randGen.getDate(nelem));
       }
       else if (((String)vtypes.get(i)).substring(0,2).equals("AT"))
       {
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
         pst.setString(i+1, randGen.getTime(nelem));
       }
       else if (((String)vtypes.get(i)).startsWith("ADT")
                && !((String)vtypes.get(i)).startsWith("ADTTZ"))
       {
         // The count follows the three-letter prefix: "ADT12" gives 12 timestamps.
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(3));
         pst.setString(i+1, randGen.getTimestamp(nelem));
       }
       else if (((String)vtypes.get(i)).startsWith("ADTTZ"))
       {
         // The count follows the five-letter prefix: "ADTTZ2" gives 2 values.
         int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(5));
         pst.setString(i+1, randGen.getTimestampTZ(nelem));
       }
       else
       {
           // The parameter at this position is not set by this call, so it keeps whatever value an
           // earlier call bound on the same PreparedStatement.
           logMessage("Not implemented type!");
       }
     }
   }  


   /**
    * Runs pst once per record from start to end, then queries fint2 and fint3 of that record
    * through st and logs them. The transaction is ended every transize records, and the range is
    * passed over up to nrepeat times. The loop stops when the file "endflagfile" exists, on an SQL
    * error other than the lock code, or on any other exception. After the loop, whatever remains
    * in the open transaction is ended once more.
    */
   public void doUpdate(Connection con, String contype, PreparedStatement pst, PreparedStatement st, int start, int end,
                int transize, boolean commitFlag, RandomGenerator randGen,
                RandomLob randGenLob, int len,
                String typesText,
                String task, long setid, long groupid, String tnname,
                int pause, XAResource xaRes, Xid xid, int nrepeat)
   {
     int fint2val = 0;
     int fint3val = 0;

     String subphase = "";
     int serrorcode = 0;
     int retry = 0;
     boolean stopflag = false;
     // This file is checked before each record, so creating endflagfile in the working directory
     // stops every thread at its next record.
     File fexist = new File("endflagfile");
     FileOutputStream fout = null;
     PrintWriter fHandle = null;

     Vector vtypes = new Vector();
     String token = "";
     // After the first nextToken(",") call the delimiter set is the comma alone, so spaces stay
     // inside a code and make it unmatched. Example: "l,l,c,cv,i" yields five entries, the last
     // one being the stype that run appended.
     StringTokenizer typeTokens = new StringTokenizer(typesText);
     while (typeTokens.hasMoreTokens())
     {
         token = typeTokens.nextToken(",");
         vtypes.add(token);
     }

     try
     {
         // Per-thread log file name: a threadID of " 5" gives "tid5.log" after trimming.
         fout = new FileOutputStream("tid" + threadID.trim() + ".log");
         fHandle = new PrintWriter(fout);
     }
     catch (Exception FileException)
     {
        logMessage("Can't open file!!!");
     }

     logMessage("Start updating...");
     fHandle.println("Start updating...");
     fHandle.flush();

     // Entry loop for the number of updates to perform
     int loopid = 1;
     // loopid counts passes over the range, and recid is the record currently being updated.
     int recid = start;
     while( recid <= end && ! stopflag) 
     {
      if(fexist.exists()){
        break;
      }
      try
      {
         // A retry count above zero means the last attempt on this record hit the lock code. The
         // parameters are still bound in pst, so the same values are executed again without
         // rebinding.
         if (retry == 0){
              subphase = "Set type at record " + Integer.toString(recid); 
              doSetTypes(pst, vtypes, randGen,  
                         randGenLob, recid, 
                         len, task,
                         setid, groupid, tnname);
         }
         subphase = "Execute Update";
         pst.executeUpdate();
         // st's only parameter is the search value. doSetTypes binds recid to the where-clause
         // placeholder only when stype is "i", so the query and the update look at the same row
         // only in that case.
         subphase = "setInt for statement st";
         st.setInt(1, recid); 
         subphase = "Execute Query";
         ResultSet rs = st.executeQuery();
         while (rs.next())
         {
             fint2val = rs.getInt(1);
             fint3val = rs.getInt(2);
             logMessage("Just updated row " + Integer.toString(recid) + 
                        " with fint2 = " + Integer.toString(fint2val) + 
                        ", fint3 = " + Integer.toString(fint3val)); 
             fHandle.println("Just updated row " + Integer.toString(recid) + 
                        " with fint2 = " + Integer.toString(fint2val) + 
                        ", fint3 = " + Integer.toString(fint3val)); 
             fHandle.flush();
         }
         
         // The boundary depends on recid, not on a counter. With start 1 and transize 10 a
         // transaction ends after records 10, 20 and so on; with start 5 the first batch is
         // records 5 to 10, which is six rows.
         if (recid % transize == 0)
         {
            if (contype.equalsIgnoreCase("xa") ){
              endXaTran(xaRes, xid, commitFlag, recid, fHandle);
              subphase = "Restart xa resource";
              // The same xid is started again straight away, so the next batch depends on the
              // previous branch having been committed or rolled back.
              xaRes.start(xid, XAResource.TMNOFLAGS);
            }else{
              endRegTran(con, commitFlag, recid, fHandle);
            }
            // The pause applies only after a transaction ends, not after every record.
            if (pause > 0)
            {
              logMessage("pause for " + pause + " milliseconds");
              try{
                 Thread.sleep(pause);
              }catch(Exception sleepE){}
            }
         }
         retry = 0;
         // Example with start 1, end 3 and nrepeat 2: records 1, 2, 3, then loopid 2 resets recid
         // to 1 for 1, 2, 3 again; loopid 3 exceeds 2, recid stays at 4, and the loop exits. An
         // nrepeat of 0 or 1 gives a single pass.
         if (++recid > end){
           if(++loopid <= nrepeat){
             recid = start;
           }
         }
      } catch( SQLException ex ){
        serrorcode = ex.getErrorCode();
        // The log message treats this code as a failure to get a lock. recid is unchanged, so the
        // same record is retried at once, with no delay.
        if (serrorcode == -210015){
          retry++;
	  logMessage("can't get lock, try: " + Integer.toString(retry) 
		     + " at recid " +  Integer.toString(recid));
          // After 1000 consecutive failures the record is skipped. This skip does not go through
          // the wrap-around, so skipping the record equal to end finishes the loop even if passes
          // remain.
          if (retry >= 1000){
            logMessage("SQL Exception received while " + 
                              subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + serrorcode);  
	    recid = recid + 1;
            retry = 0;
	    logMessage("give up after try 1000 times to get the locks, move to the next record.");
          }
        }else {
          logMessage("SQL Exception received while " + subphase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + serrorcode);  
          // Any other SQL error stops the loop, and the final end-of-transaction call below still
          // runs.
          stopflag = true;
        }
      } catch(Exception e){
        logMessage("Unexpected exception when" + subphase);
        stopflag = true;
      }
     }
     // The rows after the last transize boundary are ended here, as at each boundary.
     if (contype.equalsIgnoreCase("xa") ){
       // end is passed only for the log message, even when the loop stopped earlier. If the last
       // record fell on a boundary, this ends a transaction that has no updates in it.
       endXaTran(xaRes, xid, commitFlag, end, fHandle);
     }else{
       endRegTran(con, commitFlag, end, fHandle);
     }
     logMessage("Finish updating...");

   } // doUpdate()



   /**
    * Reads and checks the arguments, then connects in regular or XA mode. It meets the other
    * threads at two rendezvous points, builds the update and select statements, and runs doUpdate
    * for the update task. Finally it closes, leaves syncPoint, and in XA mode lets the first
    * finishing thread unbind the data source.
    */
   public void run()
   {
      String       username      = null;
      String       password      = null;
      String       hostname      = null;
      String       service       = null;
      String       dbname        = null;
      String       driverClass   = null;
      String       url           = null;
      String       table         = null;
      String       seedText      = null;
      String       task   = null;
      String       startText     = null;
      String       endText       = null;
      String       fields        = null;
      String       types         = null;
      String       sfield        = "nothing";
      String       stype        = "notype";
      String       til = null;
      String       transizeText  = null;
      String       commitText    = null;
      String       cycleText     = null;
      String       pauseText     = null;
      String       lenText       = null;
      String       setidText     = null;
      String       groupidText   = null;
      String       nuserText     = null;
      String       nrepeatText   = null;
      String       user          = null;
      String       tnname        = null;
      String       alphabet      = null;
      RandomGenerator randGen    = null;
      RandomLob randGenLob       = null;
      String contype = null;
      XAConnection  xaCon  = null;
      XAResource    xaRes  = null;
      Xid           xid    = null;
      Connection    con    = null;
      PreparedStatement pst = null;
      PreparedStatement st = null;
      
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; 

      int           len       = 0;
      int           pause     = 0;  
      int nuser = 0;
      final int defaultLen = 20;
      int transize = 0;
      int seed = 0;
      int start = 0;
      int end = 0;
      int nrepeat = 0;
      long setid = 0;
      long groupid = 0;
      boolean commitFlag = false;

      String stmtText = "";
      String selectText = "";

      String phase              = "";
      String parmTranslated     = "";

      // The "$" keys for username, dbname, host and service are dereferenced with equals("") in
      // the validation below, so they must be present in argList.
      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      dbname = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service = (String) argList.get("$service");
      driverClass = (String) argList.get("driver");
      url = (String) argList.get("url");
      nuserText = (String) argList.get("nuser");
      table = (String) argList.get("table");
      seedText = (String) argList.get("seed");
      task = (String) argList.get("task");
      startText = (String) argList.get("start");
      endText = (String) argList.get("end");
      lenText = (String) argList.get("len");
      pauseText = (String) argList.get("pause");
      setidText = (String) argList.get("setid");
      groupidText = (String) argList.get("groupid");
      tnname = (String) argList.get("tnname");
      fields = (String) argList.get("fields");
      types = (String) argList.get("types");
      sfield = (String) argList.get("sfield");
      stype = (String) argList.get("stype");
      til = (String) argList.get("TIL");
      transizeText = (String) argList.get("transize");
      commitText = (String) argList.get("commit");
      user = (String) argList.get("user");
      alphabet = (String) argList.get("alphabet");
      contype = (String) argList.get("contype");
      nrepeatText = (String) argList.get("nrepeat");

      // parmTranslated names the value being parsed, so the error message can say which one
      // failed. Absent values keep their defaults of 0.
      try{
         parmTranslated = "user";
         // A "user" argument, when present, overrides "$username".
         if(user != null) username = user;

         parmTranslated = "len";
         if(lenText != null) len = Integer.parseInt(lenText);

         parmTranslated = "pause";
         if(pauseText != null) pause = Integer.parseInt(pauseText);

         parmTranslated = "seed";
         if(seedText != null) seed = Integer.parseInt(seedText);

         parmTranslated = "transaction size";
         if (transizeText != null) transize = Integer.parseInt(transizeText);

         parmTranslated = "start record";
         if (startText != null) start = Integer.parseInt(startText);

         parmTranslated = "end record";
         if (endText != null) end = Integer.parseInt(endText);

         parmTranslated = "nrepeat";
         if (nrepeatText != null) nrepeat = Integer.parseInt(nrepeatText);

         parmTranslated = "set id";
         if (setidText != null) setid = Long.parseLong(setidText);

         parmTranslated = "group id";
         if (groupidText != null) groupid = Long.parseLong(groupidText);

         parmTranslated = "set nuser";
         if (nuserText != null) nuser = Integer.parseInt(nuserText);

      }catch( NumberFormatException e ){
         System.out.println("Thread " + threadID + " unable to translate " +
                             parmTranslated  + " value");
         logMessage("Unable to translate " +
                             parmTranslated  + " value");
         return;
      }

      // Any commit value at all, even "no", turns commit on; only when commit is absent does each
      // batch roll back.
      if(commitText != null) commitFlag = true;

      // Parse the transaction isolation level
      if( til == null) til = "";
      // RU, RC, RR and S are matched case-insensitively. An empty or absent value keeps READ
      // UNCOMMITTED, and any other value ends the thread before it joins syncPoint.
      if( til.equalsIgnoreCase("RU"))
          isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      else if( til.equalsIgnoreCase("RC"))
          isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      else if( til.equalsIgnoreCase("RR"))
          isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      else if( til.equalsIgnoreCase("S"))
          isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      else if( !til.equals("") )
      {
          System.out.println("Thread " + threadID +
                             "Invalid transaction isolation level " +
                             "specified: " + til);
          logMessage("Invalid transaction isolation level " +
                             "specified: " + til);
          return;
      }
      else
      {
          System.out.println("Transaction isolation level not specified " +
                             "- using READ UNCOMMITTED");
          logMessage("Transaction isolation level not specified " +
                             "- using READ UNCOMMITTED");
       }

      // Every missing item is collected into one message before the thread returns. fields, types,
      // sfield and stype are not checked here.
      if(username.equals("") ||
         dbname.equals("") ||
         hostname.equals("") ||
         service.equals("") ||
         driverClass == null ||
         url == null ||
	 nuserText == null ||
         table == null ||
         task == null||
         pause < 0)
      {
         String errorString = "sqlencryptverify1 - missing parameters:";
         if( username.equals("") )
         {
           errorString = errorString + " username";
         }
         if( dbname.equals("") )
         {
           errorString = errorString + " dbname";
         }
         if( hostname.equals("") )
         {
           errorString = errorString + " hostname";
         }
         if( service.equals("") )
         {
           errorString = errorString + " service";
         }
         if( nuserText == null )
         {
           errorString = errorString + " nuser";
         }
         if( table == null )
         {
           errorString = errorString + " table";
         }
         if( task == null )
         {
           errorString = errorString + " task";
         }
         if( driverClass == null )
         {
           errorString = errorString + " driver";
         }
         if( url == null )
         {
           errorString = errorString + " url";
         }
         if( pause < 0)
         {
           errorString = errorString + " pause";
         }
         System.out.println(errorString);
         logMessage(errorString);
         return;
      }
      else
      {
        if (len <= 0)
        {
          // The default string length is 20
          logMessage("String length not specified - assuming default bytes " +
                             defaultLen);
          len = defaultLen;
        }

         // Forcing transize to at least 1 keeps recid % transize in doUpdate from dividing by
         // zero.
         if( transize <= 0)
         {
            logMessage("Invalid or Unspecified transaction size " +
                       "- assuming 1");
            transize = 1;
         }

        // Only the tenant name "Default" (case-insensitive) connects with the plain username; any
        // other tenant uses username@tnname, so user "u1" with tenant "t2" becomes "u1@t2".
        if( tnname == null )
        {
           tnname="Default";
        }
        // Only "regular" and "xa" are accepted, case-insensitively, and a missing value means
        // regular.
        if( contype == null )
        {
          contype = "regular";
        }else if( !contype.equalsIgnoreCase("xa") &&
          !contype.equalsIgnoreCase("regular") )
        {
          logMessage("Invalid connection type, please choose regular or xa");
          return;
        }

        logMessage("Username: "    + username);
        logMessage("Database: "    + dbname);
        logMessage("Host:     "    + hostname);
        logMessage("Service:  "    + service);
        logMessage("Driver class: "    + driverClass);
        logMessage("URL: " + url);
        logMessage("Total number of users run simultaneously: " + nuser);
        logMessage("Primary table: " + table);
        logMessage("task: " + task);
        logMessage("table: " + table);
        logMessage("fields: " + fields);
        logMessage("field types: " + types);
        logMessage("search field: " + sfield);
        logMessage("search type: " + stype);
        logMessage("seed: " + Integer.toString(seed));
        logMessage("start rec: " + Integer.toString(start));
        logMessage("end rec: " + Integer.toString(end));
        logMessage("String length: " + len);
        logMessage("Number of milliseconds after each transaction: " + 
                              pause);
        logMessage("Tenant name: " + tnname);
        logMessage("Group id: " + Long.toString(groupid));
        logMessage("Set id: " + Long.toString(setid));
        logMessage("Commit: " + commitFlag);
        logMessage("Transaction size: " + transize);
        logMessage("Connection type: " + contype);

      }

      // Joining and counting happen under one lock, so the wait loop further down sees each thread
      // counted once.
      synchronized(nusercountSync) {
        syncPoint.join();
        nusercount++;
        logMessage("Join syncPoint and increase nusercount to " + nusercount);
      }

      try 
      {
        // create connection first.
        if (contype.equalsIgnoreCase("regular") ){
          // If getConnection fails, the exception is logged here and con stays null. The
          // setTransactionIsolation call after the block then throws NullPointerException, which
          // the outer catch(Exception) handles.
          synchronized(connectSync){ 
            logMessage("Enter synchronized block");
            try 
            {
              Class.forName(driverClass);
              phase = "creating connection";
              if ( tnname.equalsIgnoreCase("Default") ){
                 con = DriverManager.getConnection(url, username, password);
              }else{
                 con = DriverManager.getConnection(url, username+"@"+tnname, password);
              }
              logMessage("IS CONNECTED using regular connection");
            }catch (SQLException subex){
              System.out.println("Thread " + threadID +
                " failed while " + phase  + " - message: " +
                subex.getMessage());
 
              logMessage("SQL Exception received while " + phase);
              logMessage("SQLState: " + subex.getSQLState());
              logMessage("Message:  " + subex.getMessage());
              logMessage("Error Code:   " + subex.getErrorCode());
            }catch ( ClassNotFoundException subfex ){
              System.out.println("Unable to instantiate JDBC driver");
              logMessage("Unable to instantiate JDBC driver");
            }catch( Exception sube ){
              System.out.println("Unexpected exception received");
              logMessage("Unexpected exception received");
              sube.printStackTrace();
            }
            logMessage("Leave synchronized block");
          }
          phase = "set connection attributes";
          con.setTransactionIsolation(isolationLevel);
          // With auto-commit off, work is ended only by endRegTran or endXaTran.
          con.setAutoCommit(false);
        }else {
          // Binding happens once, under syncObj. The data source is bound with the
          // tenant-qualified user, and setDataSourceSpyAttributes is set to write to "xaspy.log".
          // A binding failure leaves syncPoint and ends this thread.
          synchronized(syncObj) {
           logMessage("Enter synchronized block");
           if(!bindingDone)
           {
            try
            {
              helper = new JTAHelper();
              logMessage("Binding datasource");
              if ( tnname.equalsIgnoreCase("Default") ){
                 helper.bindDataSource("progress", dbname, hostname, 
                                       service, username, password);
              }else{
                 helper.bindDataSource("progress", dbname, hostname, 
                                       service, username+"@"+tnname, password);
              }
              helper.setDataSourceSpyAttributes("progress", dbname, 
                                                "xaspy.log", true, true);
              logMessage("Bound datasource");
              bindingDone = true;

            } catch( NamingException ne )
            {
              logMessage("Naming exception binding DataSource");
              System.out.println("Naming exception binding DataSource");
              syncPoint.leave();
              return;
            } catch ( NumberFormatException nfe )
            {
              logMessage("Invalid numeric value supplied to DataSource");
              System.out.println("Invalid numeric value supplied to DataSource");
              syncPoint.leave();
              return;
            } catch( IllegalArgumentException iae )
            {
              logMessage("Illegal argument supplied to DataSource");
              System.out.println("Illegal argument supplied to DataSource");
              syncPoint.leave();
              return;
            } 
           }
           // Each XA thread gets its own XAConnection from the shared helper, and a Connection and
           // XAResource from that.
           if ( tnname.equalsIgnoreCase("Default") ){
              xaCon = helper.getXAConnection(dbname, username, password);
           }else{
              xaCon = helper.getXAConnection(dbname, username+"@"+tnname, password);
           }
           phase = "creating  connection from xa connection";
           con = xaCon.getConnection();
           logMessage("IS CONNECTED using xa connection");
           logMessage("Leave synchronized block");
          }
          phase = "set connection attributes";
          con.setTransactionIsolation(isolationLevel);
          con.setAutoCommit(false);
          phase = "creating xa resource";
          xaRes = xaCon.getXAResource();
          phase = "get xid";
          // The xid is built from the thread id, so threadID must parse as an int after trimming.
          // A NumberFormatException here reaches the outer catch(Exception).
          xid = helper.getXid(Integer.parseInt(threadID.trim()), dbname);
        }

        // Test and report transaction isolation level
        int currentTIL = con.getTransactionIsolation();
        switch( currentTIL )
        {
           case Connection.TRANSACTION_READ_UNCOMMITTED:
              logMessage("Transaction isolation set to " +
                                 "TRANSACTION_READ_UNCOMMITTED");
              break;
           case Connection.TRANSACTION_READ_COMMITTED:
              logMessage("Transaction isolation set to " +
                                 "TRANSACTION_READ_COMMITTED");
              break;
           case Connection.TRANSACTION_REPEATABLE_READ:
              logMessage("Transaction isolation set to " +
                                 "TRANSACTION_REPEATABLE_READ");
              break;
           case Connection.TRANSACTION_SERIALIZABLE:
              logMessage("Transaction isolation set to " +
                                 "TRANSACTION_SERIALIZABLE");
              break;
           default:
              logMessage("Transaction isolation set to nothing");
              break;
           
        }

        // Wait loop for all users to join
        while(nusercount < nuser)
        {
          try{
             Thread.sleep(2);
          }catch(Exception sleepE){}
        }
        
        logMessage(nusercount + " users all join syncPoint");
        // Join point
        syncPoint.rendezvous();
        synchronized(nusercountSync){
          // Every thread sets the count back to 0 once it is past the first rendezvous.
          nusercount = 0;
        }

        // prepare sql statement 
        randGen = new RandomGenerator(seed);
        if( alphabet != null){
          randGen.setAlphabet(alphabet); 
        }
        randGenLob = new RandomLob(seed);

        StringTokenizer fieldTokens = new StringTokenizer(fields);
        // start the transaction
        if (contype.equalsIgnoreCase("xa") ){
          phase = "Start xa resource";
          // The XA branch is started before any statement runs on the connection, so all the work
          // below belongs to the branch.
          xaRes.start(xid, XAResource.TMNOFLAGS);
        }
        Statement st_getuserid = con.createStatement();
        // Logs the user id of the current connection from the first row of "_MyConnection", if
        // there is one.
        ResultSet rs_getuserid = st_getuserid.executeQuery("select \"_MyConn-UserId\" from pub.\"_MyConnection\"");
        if ( rs_getuserid.next() ){
          logMessage("User id is: " + Integer.toString(rs_getuserid.getInt(1)));
        }
        if( task.equalsIgnoreCase("update"))
        {
           // Example: table t, fields "a,b" and sfield id give "update t set a = ?, b = ?,  fint2
           // = fint2 + 1, fint3 = fint3 + 1 where id =?". That makes one placeholder per field
           // plus one for the where clause.
           stmtText = "update " + table + " set ";
           while( fieldTokens.hasMoreTokens() )
           {
              String t = fieldTokens.nextToken(",");
              stmtText = stmtText + t + " = ?, ";
           }
           stmtText = stmtText + " fint2 = fint2 + 1, fint3 = fint3 + 1 where " + sfield + " =?";
        }
        selectText = "select fint2, fint3 from " + table + " where " + sfield + " = ?";
        logMessage(stmtText);
        logMessage(selectText);

        // Join point
        logMessage("rendezvous here !!!");
        // Second meeting point. The first thread past it writes the sqlflag file, and later
        // threads find clientflag already set.
        syncPoint.rendezvous();
        synchronized(clientflagSync){
          logMessage("enters synchronized");
          if (clientflag == false) {
            logMessage("signal that all clients are ready to run");
            clientflag = true;
            launchsignal();
          }
          logMessage("leave synchronized");
        }
        phase = "creating prepare update statement";
        pst = con.prepareStatement(stmtText);
        phase = "creating prepare select statement";
        st = con.prepareStatement(selectText);
        // start to do update
        if( task.equalsIgnoreCase("update"))
        {
          // stype is appended so that the last type code binds the where-clause placeholder.
          types = types + "," + stype;
          doUpdate(con, contype, pst, st, start, end, transize, 
                        commitFlag, randGen, randGenLob, len, types, task, 
                        setid, groupid, tnname, pause, xaRes, xid, nrepeat);
        }

      }catch( SQLException ex ){
         System.out.println("Thread " + threadID +
                            " failed while " + phase  + " - message: " +
                            ex.getMessage());
         logMessage("SQL Exception received while " +
                             phase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      } catch(Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }
      
      try
      {
        // Cleanup runs even after a failure above, closing the update statement and then the
        // connection.
        phase = "Close the statement";
        pst.close();

        phase = "Close the connection";
        con.close();
        
      }catch ( SQLException ex ){
         System.out.println("Thread " + threadID +
                            " failed while " + phase  + " - message: " +
                            ex.getMessage());
         logMessage("SQL Exception received while " +
                             phase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      } catch( Exception e ){
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }
      logMessage("disconnect");

      // The thread leaves syncPoint only after disconnecting.
      syncPoint.leave();
      if (contype.equalsIgnoreCase("xa")) {
        // In XA mode the first thread to get here unbinds the data source, and later threads see
        // unbindingDone and skip the step.
        synchronized(syncObj) 
        {
          if(!unbindingDone)
          {
            try
            {
              logMessage("Unbind datasource");
              helper.unbindSources(dbname);
              unbindingDone = true;
            } catch( NamingException ne )
            {
              logMessage("Naming exception unbind DataSource");
              return;
            }
          }
        }
      }
      return;
   }
}
