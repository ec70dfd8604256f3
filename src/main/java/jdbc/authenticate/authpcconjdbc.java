/*
 * Runs one thread of a test that looks up a pooled connection data source by name in a file-system
 * JNDI context rooted at the current directory, takes a connection from it with the given username
 * and password, and prints every row of the named table to standard output. Parameters come from
 * the inherited argList map; an unknown isolation code or a missing username, table or cpdsname
 * makes run return before any lookup. No rendezvous or output file is used, so each thread goes
 * from parameter checks to close on its own. The connection is closed in a final step that runs
 * even when the query fails.
 */
package jdbc.authenticate;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.ThreadParent;

/**
 * Authentication test: the program gets a connection via java naming and
 * a connection pooled datasource, selects all rows from a table, and then
 * closes the connection.
 */

public class authpcconjdbc extends ThreadParent
{

  /**
   * Empty because the class shares no synchronization object; nothing is joined here, so run has
   * nothing to leave when it returns.
   */
  public authpcconjdbc()
  {
  }

  /**
   * Parameter checks come before the try blocks, so a bad value returns without touching JNDI or
   * the pool; the connection is closed in a separate try after the query block.
   */
  public void run()
  {

      String username   = null;
      String password   = null;
      // cpdsname starts as "", and it is reset to "" below when the key is missing from argList, so
      // the equals check at the validation step reports it as missing.
      String cpdsname     = "";
      String til          = null;
      String commitText   = null;
      String table        = null;

      Connection           con = null;
      ResultSet		       rs = null;
      ResultSetMetaData    rsmd = null;
      PreparedStatement    pst = null;

      // Starts at READ_UNCOMMITTED, the level kept when TIL is missing or empty.
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      String phase = "";
      String parmTranslated = "";
      int columnTotal = 0;
      int j = 0;
      String selectStr = "";

      // get command line parameters OMITTING syntax check for program calls

      til         = (String) argList.get("TIL");
      // Mapping a missing TIL to "" lets the equalsIgnoreCase chain below run without a null
      // check.
      if (til == null)
          til = "";
      commitText  = (String) argList.get("commit");
      table       = (String) argList.get("table");
      username    = (String) argList.get("username");
      password    = (String) argList.get("password");
      cpdsname    = (String) argList.get("cpdsname");
      if (cpdsname == null)
          cpdsname = "";



      // Any value of commit, even an empty one, turns the flag on; it is only logged.
      if (commitText != null)
      {
          commitFlag = true;
      }

      // assign transaction isolation level, based on value of parameter
      if (til.equalsIgnoreCase("RU"))
          isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      else if (til.equalsIgnoreCase("RC"))
          isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      else if (til.equalsIgnoreCase("RR"))
          isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      else if (til.equalsIgnoreCase("S"))
          isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      else
      {
          // if parameter is empty, assume Read Uncommitted

          if (!til.equals(""))
          {
              System.out.println("Thread " + threadID +
                      "Invalid transaction isolation level " +
                      "specified: " + til);
              logMessage("Invalid transaction isolation level specified: " + til);

              // Nothing has been opened yet, so returning here needs no cleanup.
              return;
          }
          else
          {
              System.out.println("Transaction isolation level not specified - " +
                      "using READ UNCOMMITTED");
              logMessage("Transaction isolation level not " +
                      "specified - using READ UNCOMMITTED");
          }
      }

      // password is not checked; a null password is handed to getConnection unchanged.
      if (username == null || cpdsname.equals("") || table == null)
      {
          String errorString = "authpcconjdbc - missing parameters:";
          if (username == null)
              errorString = errorString + " username";
          if (table == null)
              errorString = errorString + " table";
          if (cpdsname.equals(""))
              errorString = errorString + " cpdsname";
           System.out.println(errorString);
           logMessage(errorString);
           return;
      }

      logMessage("Username: " + username);
      // The password is masked in the log while the username is written in full.
      logMessage("Password: ********");
      logMessage("Commit: " + commitFlag);
      logMessage("table: " + table);
      logMessage("cpdsname: " + cpdsname);


      // get a connection from the pooled connection datasource

      try {

          try {
              phase = "creating prepare statement";

              System.out.println("Get connection using CP datasource");

              // RefFSContextFactory with PROVIDER_URL file:. reads bindings from the current
              // working directory, so the data source has to be bound there under cpdsname before
              // this test runs.
              Hashtable env = new Hashtable(11);
              env.put(Context.INITIAL_CONTEXT_FACTORY,
                      "com.sun.jndi.fscontext.RefFSContextFactory");
              env.put(Context.PROVIDER_URL,
                      "file:.");
              DirContext ctx = new InitialDirContext(env);
              // If the bound object is not a PooledConnectionDataSource, the cast throws
              // ClassCastException, which the outer generic handler logs with a stack trace,
              // leaving con null.
              PooledConnectionDataSource cpds =
                      (PooledConnectionDataSource)ctx.lookup(cpdsname);

              con  = cpds.getConnection(username, password);


          } catch (NamingException ne) {
              System.out.println
                      ("authpcconjdbc: Naming exception binding DataSource");
              // A failed lookup ends the whole JVM with status 2, not just this thread.
              System.exit(2);
          }

          // set transaction isolation level
          con.setTransactionIsolation(isolationLevel);
          // this prevents autocommits - application has to explicitly commit queries/DMLs
          con.setAutoCommit(false);
          // test the isolation level
          int currentTIL = con.getTransactionIsolation();
          // The level is read back from the connection, so the log shows what the pooled
          // connection kept rather than what was requested.
          switch (currentTIL) {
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

          // The table name is concatenated because JDBC placeholders cannot stand for identifiers;
          // for example table=pub.customer gives SELECT * from pub.customer.
          selectStr =
                  "SELECT * from " +
                          table;

          // These inner handlers catch failures from prepare and query, so the outer handlers only
          // see exceptions thrown while setting up the connection, such as from
          // setTransactionIsolation.
          try {
              System.out.println("Select from the table");
              logMessage("Select from the table");
              System.out.println(selectStr);
              System.out.println();

              phase = "creating prepare statement";
              pst = con.prepareStatement(selectStr);
              phase = "executing the query";

              rs = pst.executeQuery();
              rsmd = rs.getMetaData();
              columnTotal = rsmd.getColumnCount();

              // JDBC columns start at 1; each row is printed as one tab-separated line with a
              // trailing tab, and a SQL NULL shows as "null".
              while (rs.next())
              {
                  for (j = 1; j <= columnTotal; j++)
                  {
                      System.out.print(rs.getString(j) + "\t");
                  }
                  System.out.println();
              }

              System.out.println();

              // The result set is closed before the statement that produced it.
              rs.close();
              pst.close();


          } catch (SQLException ex) {
              System.out.println("Thread " + threadID +
                      " failed while " + phase + " - message - " +
                      ex.getMessage());
              logMessage("SQL Exception received while " + phase);
              logMessage("SQLState: " + ex.getSQLState());
              logMessage("Message:  " + ex.getMessage());
              logMessage("Error Code:   " + ex.getErrorCode());
          } catch (Exception e) {
              System.out.println("Unexpected exception received");
              logMessage("Unexpected exception received");
              e.printStackTrace();
          }
      }
      catch (SQLException ex)
      {
          System.out.println("Thread " + threadID +
                  " failed while " + phase + " - message - " +
                  ex.getMessage());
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
      try {
          phase = "Close the connection";
          System.out.println("Close connection handle");
          // Runs after the query whether or not it succeeded; when no connection was obtained, con
          // is null and the generic handler below reports the exception.
          con.close();
      } catch (SQLException ex) {
          System.out.println("Thread " + threadID +
                  " failed while " + phase + " - message - " +
                  ex.getMessage());
          logMessage("SQL Exception received while " + phase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + ex.getErrorCode());
      } catch (Exception e) {
          System.out.println("Unexpected exception received");
          logMessage("Unexpected exception received");
          e.printStackTrace();
      }
  }


}
