/*
 * Runs as a worker thread that takes a connection from a pooled data source found through a
 * file-system JNDI context, prints which server process serves it, then takes one of two paths
 * chosen by the username. For "user1" it runs a parameterized select on catalog.table both before
 * and after attaching cdb as that catalog, printing each row. For any other user it reads SQL text
 * from the file task + ".sql", executes it as an update and commits. getServerNumber is called
 * once per connection, right after it is obtained. Settings come from argList, and the connection
 * is closed at the end of either path.
 */
package jdbc.mdbq;

import com.ddtek.pool.PooledConnectionDataSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.ThreadParent;

public class pcconcachemdbq extends ThreadParent
  {

  /**
   * Static, so a single value is shared by all instances of this class.
   */
  static int   savesqlsrvid = 0;
  

  // Returns the server number this connection is attached to, or -1 if it can't be determined.
  public int getServerNumber (Connection con)
    {
      ResultSet rsc = null;
      Statement st = null;
      int serverNum = -1;
      
      try {
            st = con.createStatement();
            // Joins the connection table with the current-connection table on user id and reads
            // only the first row's server column; with no ORDER BY, if several connections share
            // that user id, the row that comes first is up to the database.
            rsc = st.executeQuery("select \"_Connect-Server\" from pub.\"_Connect\" c, pub.\"_MyConnection\" m where c.\"_Connect-Usr\" = m.\"_MyConn-UserId\"");
            if (rsc.next())
               serverNum = rsc.getInt(1);
            
            rsc.close();
            st.close();       
           return serverNum; 
           }
          catch (SQLException se) {
            // The number is returned even when the exception comes from a close after getInt
            // succeeded; it stays -1 only if the failure happened before the read.
            return serverNum;
          }
    }
    
  /**
   * Reads parameters and validates the isolation code, then runs the user1 select path or the
   * task-file path, and always attempts to close the connection. If a parameter is missing, it
   * reports the names instead.
   */
  public void run()
    {
      String username = null;
      String password = null;
      String cpdsname = "";
      String til = null;
      String commitText = null;
      String cdb = "";
      String catalog = "";
      String table = "";
      String task = "";
      String sfield = "";
      Connection con = null;
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;
      PreparedStatement pst = null;
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      String phase = "";
      String parmTranslated = "";
      int columnTotal=0,j=0, sqlsrvid = 0;
      String selectStr = "";
      String connectStr = "";
     
      /* Instance specific options */
      til = (String) argList.get("TIL");
      commitText = (String) argList.get("commit");
      cdb = (String) argList.get("cdb");
      catalog = (String) argList.get("catalog");
      table = (String) argList.get("table");
      task = (String) argList.get("task");
      sfield = (String) argList.get("sfield");
      
      /* Connection information */
      username = (String) argList.get("username");
      // These keys have no $ prefix. username, cdb, cpdsname, table and sfield must be present
      // because they are compared with equals, while catalog and task are never checked.
      password = (String) argList.get("password");
      cpdsname = (String) argList.get("cpdsname");
      
      // commitFlag is only logged; the task-file path commits whatever its value.
      if (commitText != null)
      {
        commitFlag = true;
      }
      
      if (til == null)
      {
        til = "";
      }
      // For example, "s" gives SERIALIZABLE, a missing or empty code falls through to the READ
      // UNCOMMITTED default, and any other code such as "XX" ends the thread before connecting.
      if (til.equalsIgnoreCase("RU"))
      {
        isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
      }
      else if (til.equalsIgnoreCase("RC"))
      {
        isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
      }
      else if(til.equalsIgnoreCase("RR"))
      {
        isolationLevel=Connection.TRANSACTION_REPEATABLE_READ;
      }
      else if (til.equalsIgnoreCase("S"))
      {
        isolationLevel=Connection.TRANSACTION_SERIALIZABLE;
      }
      else if (!til.equals(""))
      {
        System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
        logMessage("Invalid transaction isolation level specified: " + til);
        
        return;
      }
      else
      {
        System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
        logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
      }
      
      if (   (!username.equals(""))              
          && (!cdb.equals("")) 
          && (!cpdsname.equals("")) 
          && (!table.equals(""))
          && (!sfield.equals("")))
      {
        logMessage("Username: " + username);
        logMessage("Commit: "   + commitFlag);
        logMessage("auxiliary db: "    + cdb);
        logMessage("catalog: "    + catalog);
        logMessage("table: "    + table);
        logMessage("sfield: "    + sfield);
        logMessage("cpdsname: " + cpdsname);
        
        try {
          try {
            
            System.out.println("Get connection using CP datasource");
            // Points JNDI at a file-system context rooted at the working directory, so cpdsname is
            // resolved as a binding stored under that directory.
            final Hashtable env = new Hashtable(11);
            env.put("java.naming.factory.initial", "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put("java.naming.provider.url", "file:.");

            DirContext ctx = new InitialDirContext(env);
            // The bound object must be a PooledConnectionDataSource; any other type throws
            // ClassCastException, which falls to the outer generic catch.
            PooledConnectionDataSource cpds = (PooledConnectionDataSource)ctx.lookup (cpdsname);

           //Get connection from the pool
           con = cpds.getConnection(username,password);
           // Printed only to the console, where -1 means the server query found no row or failed.
           sqlsrvid = getServerNumber(con);
           System.out.println("sqlsrvid: " + Integer.toString(sqlsrvid));
          }
          catch (NamingException ne) {
            System.out.println("Naming exception binding DataSource");
            // System.exit stops the whole JVM with status 2, so every other thread ends too, not
            // just this one.
            System.exit(2);
          }
          // Isolation is applied after the pool hands out the connection, then read back and
          // logged as in the other paths.
          con.setTransactionIsolation(isolationLevel);
          con.setAutoCommit(false);
          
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
                logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                break;
              case Connection.TRANSACTION_SERIALIZABLE:
                logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                break;
              default:
                logMessage("Transaction isolation set to nothing");
          }          
          
          // username as select or task conditions
          if (username.equals("user1"))
          {
              // With catalog "c", table "t" and sfield "id", this gives select * from c.t where id
              // <= ? order by id, and the placeholder is bound to 20 below.
              selectStr = "select * from " + catalog + "." + table + " where " + sfield + " <= ? order by " + sfield;
              connectStr = "connect '" + cdb + "'" + " as catalog " + catalog;
            // The first select has its own try, so any failure here is only logged and the connect
            // and the second select still run.
            try {              
                // Select for a table
                System.out.println("Select from a catalog");
                logMessage("Select from a catalog");
                System.out.println(selectStr);
                phase = "1st creating prepare statement ";
                pst=con.prepareStatement(selectStr);
                phase = "1st setInt";
                // Binding 20 as an int keeps rows whose sfield is at most 20, so sfield must
                // compare with an integer.
                pst.setInt(1,20);
                phase = "1st executeQuery";
                rs = pst.executeQuery();
                rsmd = rs.getMetaData();
                columnTotal = rsmd.getColumnCount();
                while (rs.next()) 
                {        
                    // Prints columns 1 through columnTotal tab-separated, one line per row.
                    for (j=1; j<=columnTotal; j++ ) 
                        System.out.print(rs.getString(j) + "\t");
                    System.out.println();
                    
                }
            }
            catch (SQLException ex) {
                System.out.println("Thread " + threadID + " failed while " + phase + " - message - " + ex.getMessage());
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
            
            // Connect to catalog
            System.out.println("Connect to a catalog");
            logMessage("Connect to a catalog");
            System.out.println(connectStr);
            phase = "Create prepare statement to connect catalog";
            // The connect text is sent through a prepared statement's executeUpdate, and that
            // statement is closed before the next select reuses pst.
            pst=con.prepareStatement(connectStr);
            phase = "executeUpdate to connect catalog";
            pst.executeUpdate();
            pst.close();

            // Select for a table again after connect catalog
            System.out.println("Select from a catalog after connect catalog");
            logMessage("Select from a catalog after connect catalog");
            System.out.println(selectStr);
            phase = "2nd creating prepare statement ";
            // This second select has no try of its own, so a failure here goes to the outer catch
            // and skips the rest of the user1 path.
            pst = con.prepareStatement(selectStr);
            phase = "2nd setInt";
            pst.setInt(1,20);
            phase = "2nd executeQuery";
            rs = pst.executeQuery();
            rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();
            while (rs.next()) 
            {
                for (j=1; j<=columnTotal; j++ )                            
                    System.out.print(rs.getString(j) + "\t");
                System.out.println();                        
            }
                       
          }
          else
          {            
            String str = "";
            StringBuffer sb = new StringBuffer();
            try {
                // The path is relative to the working directory, so task "upd1" reads upd1.sql;
                // each line is appended with a newline to keep the file's line breaks.
                BufferedReader in2 = new BufferedReader(new FileReader(task + ".sql"));
                
                while ((str = in2.readLine()) != null) {
                    sb.append(str);
                    sb.append("\n");
                }
                in2.close();
            }
            catch (IOException e) {
                }
            // If reading failed, sb holds only the lines read before the failure, possibly none,
            // and that text is still logged and prepared.
            logMessage(sb.toString());
            System.out.println(sb.toString());
            
            phase = "Prepare statement";
            // The whole file is prepared as a single statement, run with executeUpdate, and
            // committed before the statement is closed.
            pst = con.prepareStatement(sb.toString());                          
            phase = "Execute statement";
            pst.executeUpdate();
            con.commit();
            pst.close();
          }
        }
        catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message - " + ex.getMessage());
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
        // Only the connection is closed here; the phase text names each step so a failure message
        // says which one failed.
        try { 
            phase = "Close the prepare statement";
            
            phase = "Close the connection";
            System.out.println("Close connection handle");
            con.close();
            }
            catch (SQLException ex) {
                System.out.println("Thread " + threadID + " failed while " + phase + " - message - " + ex.getMessage());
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
            
      }
      else 
      {
        // Lists each blank parameter, so an empty cdb and sfield give "pcconcachemdbq - missing
        // parameters: cdb sfield".
        String errorString = "pcconcachemdbq - missing parameters:";
        if (username.equals("")) errorString += " username";
        if (cdb.equals(""))   errorString += " cdb";
        if (table.equals(""))    errorString += " table";
        if (sfield.equals(""))    errorString += " sfield";
        if (cpdsname.equals(""))    errorString += " cpdsname";
        System.out.println(errorString);
        logMessage(errorString);        
      }
    }
      
  }
