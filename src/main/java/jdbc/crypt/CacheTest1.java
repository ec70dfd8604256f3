/*
 * Runs one database task per thread, chosen by the task argument: inserting a row, rewriting it,
 * encrypting or decrypting tables, or reading rows back and checking them, across a numbered range
 * of tables named pub.tbl followed by a number. run reads its settings from the inherited argList,
 * maps the TIL code to a JDBC isolation level, opens a connection with auto-commit off, parses the
 * numeric range, cipher index and file number, then calls one task method and finally closes the
 * connection. Each task method walks tables from tblstart up to but not including tblend, and the
 * write tasks commit after each table. The select path writes to a per-thread file and checks each
 * row against the values the insert path stores, with verifyResult handing a mismatching result
 * set to printResult for a dump. SQL failures inside a task are logged and end that task without
 * propagating.
 */
package jdbc.crypt;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

/**
 * Uses threadID, argList and logMessage from ThreadParent; the connection is local to run and is
 * passed to whichever task method runs.
 */
public class CacheTest1 extends ThreadParent
{

   /**
    * Inserts the row (lobid 1, lobdesc '1') into each table in the range, which are the values
    * verifyResult later expects. For tblstart 3 and tblend 5 it touches pub.tbl3 and pub.tbl4; if
    * tblstart is not below tblend nothing runs.
    */
   public void doInsert2(Connection con, int tblstart, int tblend)
   {

         String phase = "";
         String tbl = "pub.tbl"; 
	 String CurrCount = null;
         String tblname = null;
         String insertcmd = null;
	 Statement insStmt = null;
         int i = 0;
       try
       {

         phase = "Insert statement";
         insStmt = con.createStatement();

         for (i = tblstart; i < tblend; i++ )
         {

            CurrCount = Integer.toString(i);
            // The index is appended without padding, so 10 gives pub.tbl10.
            tblname = tbl + CurrCount;

            insertcmd = "insert into " + tblname + " (lobid,lobdesc) values(1,'1')"; 

            logMessage("Insert query: " + insertcmd);
            insStmt.executeUpdate(insertcmd);
            // Auto-commit is off, so this per-table commit keeps earlier tables' inserts durable
            // when a later table fails; an SQLException ends the loop and skips the remaining
            // tables.
            con.commit();

         }

       } 
       catch (SQLException ex)
       {
         // Failures go to standard output, tagged with the thread id and phase, and to the
         // thread's log.
         System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + phase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
         ex.printStackTrace();
       }
   }

   /**
    * Runs an update on each table in the range that assigns 1 to lobid and lobdesc on rows already
    * matching lobid 1 and lobdesc '1', then commits per table as doInsert2 does.
    */
   public void doUpdate2(Connection con, int tblstart, int tblend)
   {

         String phase = "";
         String tbl = null; 
	 String CurrCount = null;
	 String IncrCount = null;
         String tblname = null;
         String updateCmd = null;
	 Statement updStmt = null;
        int i = 0;
          try
          {

             phase = "Update statement";
             tbl = "pub.tbl"; 
             updStmt = con.createStatement();


          for (i = tblstart; i < tblend; i++ )
          {

             CurrCount = Integer.toString(i);
             IncrCount = Integer.toString(i+1);
             tblname = tbl + CurrCount;
             updateCmd = "update " + tblname + " set lobid=1, lobdesc=1 " + "where lobid=1 and lobdesc = '1'"; 

             logMessage("Update query: " + updateCmd);
             updStmt.executeUpdate(updateCmd);
             con.commit();
          } 
          }
          catch (SQLException ex)
          {
            System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            ex.printStackTrace();
          }
   }

   /**
    * Encrypts each table in the range with the cipher at index ciphertouse, running four ALTER
    * TABLE statements in a fixed order: the table, its integer index, its character index, then
    * the blobcol column, followed by one commit. Index names are built from the table number, so
    * table 7 uses tbl7_i_idx and tbl7_c_idx, and those indexes and the column must exist. Valid
    * indexes are 0 to 4; for example 2 selects 'AES_CBC_256'.
    */
   public void doEncrypt2(Connection con, int tblstart, int tblend, int ciphertouse)
   {

         String phase = "";
         // Each cipher name carries its own single quotes so it can be spliced straight into the
         // SQL as a string literal.
         String Cipher[] = {"'AES_CBC_128'", "'AES_CBC_192'", "'AES_CBC_256'",
                      "'DES_CBC_56'", "'DES3_CBC_168'"};
         String tbl = null; 
          String CurrCount = null;
         String tblname = null;
         String encrypttblCmd = null;
         String encryptidxCmd = null;
         String encryptCharidxCmd = null;
         String encryptlobCmd = null;
         Statement encrStmt = null;
        int i = 0;
          try
          {

             phase = "Encrypt statement";
             tbl = "pub.tbl"; 
             encrStmt = con.createStatement();


          for (i = tblstart; i < tblend; i++ )
          {

             CurrCount = Integer.toString(i);
             tblname = tbl + CurrCount;
             // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException, which is not an
             // SQLException, so it leaves this method and reaches the generic catch in run.
             encrypttblCmd = "alter table " + tblname + " set encrypt" +  " with " + Cipher[ciphertouse];
             encryptidxCmd = "alter table " + tblname + " ALTER INDEX tbl" + CurrCount + "_i_idx set encrypt" +  " with " + Cipher[ciphertouse];
             encryptCharidxCmd = "alter table " + tblname + " ALTER INDEX tbl" + CurrCount + "_c_idx set encrypt" +  " with " + Cipher[ciphertouse];
             encryptlobCmd = "alter table " + tblname + " alter column blobcol set encrypt with " + Cipher[ciphertouse];


             logMessage("Encrypt Table query:  " + encrypttblCmd);
             encrStmt.executeUpdate(encrypttblCmd);
             logMessage("Encrypt Int Index Cmd:  " + encryptidxCmd);
             encrStmt.executeUpdate(encryptidxCmd);
             logMessage("Encrypt Char Index Cmd:  " + encryptCharidxCmd);
             encrStmt.executeUpdate(encryptCharidxCmd);
             logMessage("Encrypt Lob Cmd:  " + encryptlobCmd);
             encrStmt.executeUpdate(encryptlobCmd);
             // If any of the four statements fails, this commit and every later table are skipped.
             con.commit();
          } 
          }
          catch (SQLException ex)
          {
            System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            ex.printStackTrace();
          }
   }

   /**
    * Removes encryption from each table in the range with a single ALTER TABLE ... set decrypt,
    * committing after each table.
    */
   public void doDecrypt2(Connection con, int tblstart, int tblend)
   {

         String phase = "";
         String Cipher[] = {"'AES_CBC_128'", "'AES_CBC_192'", "'AES_CBC_256'",
                      "'DES_CBC_56'", "'DES3_CBC_168'"};
         String tbl = null; 
         String CurrCount = null;
         String tblname = null;
         String decrypttblCmd = null;
         Statement decryptStmt = null;
        int i = 0;
          try
          {

             phase = "Decrypt statement";
             tbl = "pub.tbl"; 
             decryptStmt = con.createStatement();


          for (i = tblstart; i < tblend; i++ )
          {

             CurrCount = Integer.toString(i);
             tblname = tbl + CurrCount;
             decrypttblCmd = "alter table " + tblname + " set decrypt";


             logMessage("Decrypt Cmd:  " + decrypttblCmd);
             decryptStmt.executeUpdate(decrypttblCmd);
             con.commit();
          } 
          }
          catch (SQLException ex)
          {
            System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            ex.printStackTrace();
          }
   }

   /**
    * Reads lobid and lobdesc from every table in the range, checks them through verifyResult and
    * writes notes to a per-thread file. Returns 0 when the file cannot be created. RetVal is
    * reassigned for each table, so the returned value comes from the last table verified, with any
    * mismatch code turned into 1.
    */
   public int doSelect2(Connection con, int tblstart, int tblend, int fileextension)
   {
      int RetVal = 0;
      String SelPosCmd = null;
      String  outFileName = null;
      String SelZeroCmd = null;
      String SelDataCmd = null;
      String CurrCount = null;
      String tblname = null;
      Statement SelPosStmt = null;
      Statement SelZeroStmt = null;
      Statement SelDataStmt = null;
      ResultSet PositiveRS = null;
      ResultSet ZeroRS = null;
      ResultSet DataRS = null;
      PrintWriter fHandle = null;
      FileOutputStream f = null;
      String tbl = "pub.tbl"; 
      String phase = "Select statement";

      try
      {
           // The name joins the number and the trimmed threadID, e.g. fileextension 2 and threadID
           // " 7" give thread27.out, created relative to the working directory.
           outFileName = "thread" + fileextension + threadID.trim() + ".out"; 
	   f = new FileOutputStream(outFileName);
	   fHandle = new PrintWriter(f);
      }
      catch (FileNotFoundException fi)
      {
            System.err.println("Unexpected out file create error: " + fi.getMessage());        
            return 0;
      }
      catch (IOException e)
      {
            System.err.println("Unexpected I/O exception: " + e.getMessage());
            return 0;
      }

       try
       {
         
         SelPosStmt = con.createStatement();
         SelZeroStmt = con.createStatement();
         SelDataStmt = con.createStatement();

      for (int i = tblstart; i < tblend; i++ )
      {

         CurrCount = Integer.toString(i);
         tblname = tbl + CurrCount;
         SelDataCmd = "select lobid, lobdesc from " + tblname; 

            // SelDataStmt is reused for every table; under JDBC Statement rules a new executeQuery
            // closes the result set the previous execution returned.
            DataRS =  SelDataStmt.executeQuery(SelDataCmd);
            RetVal =  verifyResult(DataRS, fHandle, tblname);
            // verifyResult returns 1 or 2 on a mismatch; both are recorded as 1 here.
            if (RetVal != 0)
            {
               logMessage("Output different for table " + outFileName);
               RetVal = 1;
            } 
       } 

         SelPosStmt.close();
         SelZeroStmt.close();
         SelDataStmt.close();
         // The Done!!! marker and these closes happen only after every table has been read; an
         // exception jumps past them to the catches below.
         fHandle.println("Done!!!");
         fHandle.close();
        }
        catch (SQLException ex)
        {
            System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            ex.printStackTrace();
        }
        catch (ClassNotFoundException fex)
        {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        }
        catch (Exception e)
        {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

      return RetVal;
   }

   /**
    * Writes the rows of rs to the file, one line per row with columns separated by spaces and a
    * Done marker after them, then closes rs. A result set with no further row yields only the
    * empty message.
    */
   public void printResult(ResultSet rs, PrintWriter fHandle, String tblname) throws Exception
   {

      int columnTotal = 0;
      int i = 0;
      ResultSetMetaData rsmd = null;

      try
      {
      boolean isFirst = rs.first();
      if (isFirst)
          fHandle.println("The resultSet for " + tblname + " is empty during printResult" );
      else
          fHandle.println("The resultSet for " + tblname + " is empty during printResult" );

      if(!rs.next())
      {
              fHandle.println("The resultSet for " + tblname + " is empty during printResult" );    
              fHandle.flush();
      }
      else
      { 
          rsmd = rs.getMetaData();
          columnTotal = rsmd.getColumnCount();

          fHandle.println(tblname + " resultset : ");

          // The do-while prints the row already under the cursor before advancing, so the row
          // reached by the if test is not skipped.
          do
          {
             for( i  = 1; i <= columnTotal; i++)
             {

                // Columns are numbered from 1; getString returns null for SQL NULL, which prints
                // as the text null.
                fHandle.print(rs.getString(i) + " ");
             }
             fHandle.println();
             fHandle.flush();
          } while(rs.next());

          fHandle.println("------- Done-------");
       }

       // rs is closed here, so callers must not read it afterwards; verifyResult returns right
       // after each call.
       rs.close();

      } 
       catch (SQLException ex)
       {

         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
         ex.printStackTrace();
       }
      catch (Exception e)
      {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

   }

   /**
    * Checks every row of DataRS: column 1 must equal "1" exactly and column 2 must equal "1" after
    * trimming spaces, so a lobdesc stored as "1  " passes while a column 1 value of " 1" fails.
    * Returns 0 when all rows match or the set is empty, 1 at the first column-1 mismatch and 2 at
    * the first column-2 mismatch, writing the bad value and dumping the set before returning.
    * Being synchronized, calls on the same instance run one at a time.
    */
   private synchronized int verifyResult(ResultSet DataRS, PrintWriter fHandle, String tblname) throws Exception
   {
      int ReturnVal =  0;
      int columnTotal = 0;
      String phase =  "Verify Result";
      String StrFromDB =  null;
      String StrExpected =  "1";
      ResultSetMetaData rsmd = null;

      try
      {
       if(DataRS.next())
       {

          rsmd = DataRS.getMetaData();
          columnTotal = rsmd.getColumnCount();


          do
          {

             StrFromDB  =  DataRS.getString(1);
             // getString(1) returns null for a SQL NULL, which is reported as a mismatch.
             if (StrFromDB == null || StrFromDB.compareTo("1") != 0)
             {
                fHandle.println(tblname + " mismatched value " + StrFromDB + " 1");
                // printResult closes DataRS, which is why the method returns straight after it.
                printResult(DataRS, fHandle, tblname);
                ReturnVal = 1;
                return ReturnVal;
             }
             StrFromDB  =  DataRS.getString(2);
             StrFromDB = (StrFromDB == null) ? null : StrFromDB.trim();
             if (StrFromDB == null || StrFromDB.compareTo(StrExpected) != 0)
             {
                fHandle.println(tblname + " mismatched value " + StrFromDB + " 2");
                printResult(DataRS, fHandle, tblname);
                ReturnVal = 2;
                return ReturnVal;
             }

          } while(DataRS.next());
       }
       else
       {
          // An empty table counts as a pass: ReturnVal stays 0 and only this note is written.
          fHandle.println("The resultSet for " + tblname + " is empty" );
       }
      }
       catch (SQLException ex)
        {
            System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            ex.printStackTrace();
        }
      catch (Exception e)
      {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

      return ReturnVal;

   }

   /**
    * Compares two count queries for one table: the first must report a positive count and the
    * second zero, otherwise the table name and both counts are written and 1 is returned. Both
    * result sets must expose a column labelled count(*). Any exception, such as a missing label,
    * is logged and the method returns 0.
    */
   private synchronized int checkResult(ResultSet nonzeroRS, ResultSet zeroRS, PrintWriter fHandle, String tblname) throws Exception
   {
      int ReturnVal = 0;
      int postiveRecCount = 0;
      int zeroRecCount = 0;

      try
      {
       // The && short-circuits, so zeroRS is not advanced when nonzeroRS has no row; either being
       // empty writes the note below and returns 0.
       if(nonzeroRS.next() && zeroRS.next())
       {

         postiveRecCount = nonzeroRS.getInt("count(*)");
         zeroRecCount = zeroRS.getInt("count(*)");
         if( postiveRecCount <= 0 || zeroRecCount !=  0)
         {
           fHandle.println("tblname :" + tblname);
           fHandle.println("postiveRecCount :" + postiveRecCount);
           fHandle.println("zeroRecCount :" + zeroRecCount);
           fHandle.println("Incorrect rec Count");
           ReturnVal = 1;
         }
       }
       else
       {
          fHandle.println("The resultSet for " + tblname + " is empty" );
       }
      }
      catch (Exception e)
      {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

      return ReturnVal;

   }

   /**
    * Once the isolation code is accepted, failures from driver loading through the task are caught
    * by one set of handlers, and closing the connection is attempted afterwards in each of those
    * cases.
    */
   @Override
   public void run()
   {
     String username = null;
     String password = null;
     String hostname = null;
     String service = null;
     String dbname = null;
     String driverClass = null;
     String url = null;
     String table = null;
     String tablestarttxt = null;
     String tableendtxt  = null;
     String ciphertxt = null;
     String fileexttxt = null;
     String seedText = null;
     String task = null;
     String startText = null;
     String endText = null;
     String fields = null;
     String types = null;
     String sfield = "nothing";
     String stype  = "notype";
     String til = null;
     String commitText = null;
     String lenText = null;
     Connection con = null;
     PreparedStatement pst = null;
     // The level used when TIL is absent or empty.
     int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
     int len = 0;
     int defaultLen = 20;
     int seed = 0;
     int start = 0;
     int end = 0;
     int tblstart = 0;
     int tblend = 0;
     int ciphertouse = 0;
     int fileext = 0;
     boolean commitFlag = false;
     String stmtText = "";
     String phase = "";
     String parmTranslated = "";

     username = (String) argList.get("$username");
     password = (String) argList.get("$password");
     dbname = (String) argList.get("$dbname");
     hostname = (String) argList.get("$host");
     service =  (String) argList.get("$service");
     driverClass = (String) argList.get("driver");
     url = (String) argList.get("url");
     table = (String) argList.get("table");
     tablestarttxt = (String) argList.get("tablestart");
     tableendtxt = (String) argList.get("tableend");
     ciphertxt = (String) argList.get("cipher");
     fileexttxt = (String) argList.get("fileext");
     seedText = (String) argList.get("seed");
     task = (String) argList.get("task");
     startText = (String) argList.get("start");
     endText = (String) argList.get("end");
     lenText = (String) argList.get("len");
     fields = (String) argList.get("fields");
     types = (String) argList.get("types");
     sfield = (String) argList.get("sfield");
     stype = (String) argList.get("stype");
     til = (String) argList.get("TIL");
     commitText = (String) argList.get("commit");

       // A missing or empty "TIL" argument falls back to READ UNCOMMITTED.
       if (til == null)
          til = "";
       // Codes are case-insensitive: RU, RC, RR and S map to the four JDBC levels, and any other
       // non-empty code ends the thread before a connection is opened.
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
          System.out.println( "Thread " + threadID + "Invalid transaction isolation specified: " + til);
          logMessage("Invalid transaction isolation specified: " + til);
          return;
       }
       else
       {
          System.out.println( "Transaction isolation level not specified - using READ UNCOMMITTED");
          logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
       }


       try
       {

         // An unknown class name raises ClassNotFoundException, handled by its own catch below.
         Class.forName(driverClass);

         phase = "creating connection";
         con = DriverManager.getConnection(url,username,password);
         logMessage("IS CONNECTED");
         // With auto-commit off, the commits inside the task methods are the only transaction
         // boundaries; doSelect2 issues none, so its reads stay in one open transaction until the
         // connection closes.
         con.setTransactionIsolation(isolationLevel);
         con.setAutoCommit(false);

         // The level is read back because a driver may apply a different level than the one
         // requested; the switch logs the level actually in effect.
         int currentTIL = con.getTransactionIsolation();

         switch (currentTIL)
         {
            case Connection.TRANSACTION_READ_UNCOMMITTED: logMessage("Isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;
            case Connection.TRANSACTION_READ_COMMITTED: logMessage("Isolation set to TRANSACTION_READ_COMMITTED");
                    break;
            case Connection.TRANSACTION_REPEATABLE_READ: logMessage("Isolation set to TRANSACTION_REPEATABLE_READ");
                    break;
            case Connection.TRANSACTION_SERIALIZABLE: logMessage("Isolation set to TRANSACTION_SERIALIZABLE");
                    break;
            default: logMessage("Isolation set to nothing");
                     break;
         }


         // Missing range arguments leave tblstart and tblend at 0, so every task loop runs zero
         // times; non-numeric text throws NumberFormatException, which the generic catch logs, and
         // no task runs.
         if (tablestarttxt != null)
         {
            tblstart = Integer.parseInt(tablestarttxt);
            logMessage("table start value " + tblstart);
         }
         if (tableendtxt != null)
         {
            tblend = Integer.parseInt(tableendtxt);
            logMessage("table end value " + tblend);
         }
         // Without this argument ciphertouse stays 0, the first cipher in doEncrypt2.
         if (ciphertxt != null)
         {
            ciphertouse = Integer.parseInt(ciphertxt);
            logMessage("cipher to use " + ciphertouse);
         }

         if (fileexttxt != null)
         {
            fileext = Integer.parseInt(fileexttxt);
            logMessage("file extension to use " + fileext);
         }


        // A null task throws NullPointerException into the generic catch; an unrecognised name
        // runs nothing and control goes on to closing the connection.
        if (task.equalsIgnoreCase("insert"))
        {
          doInsert2(con, tblstart, tblend);
       } 
        else if (task.equalsIgnoreCase("update"))
        {   
          doUpdate2(con, tblstart, tblend);
        }
        else if (task.equalsIgnoreCase("encrypt"))
        {
          doEncrypt2(con, tblstart, tblend, ciphertouse);
        }
        else if (task.equalsIgnoreCase("decrypt"))
        {
          doDecrypt2(con, tblstart, tblend);
        }
        else if (task.equalsIgnoreCase("select"))
        {
          doSelect2(con, tblstart, tblend, fileext);
        }
      } 
      catch (SQLException ex)
      {
         System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + phase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
        ex.printStackTrace();
      }

      catch (ClassNotFoundException fex)
      {
         System.out.println("Unable to instantiate JDBC driver");
         logMessage("Unable to instantiate JDBC driver");
      }


      catch (Exception e)
      {
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
         e.printStackTrace();
      }

      try
      {
         phase = "Close the connection";
         // If the connection was never opened, con is still null here and the generic catch below
         // reports the resulting exception.
         con.close();
      }
      catch (SQLException ex)
      {
         System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + phase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
        ex.printStackTrace();
      }
      catch (Exception e)
      {
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
         e.printStackTrace();
      }


      }

}
