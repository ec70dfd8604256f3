/*
 * Runs one worker thread's series of XA global transactions, each inserting a row keyed by the
 * thread id and, unless switching is disabled, carrying the same Xid across three different
 * connections between start, resume, prepare and the final commit or rollback. run reads its
 * settings from argList and binds the data source once across all threads, guarded by the shared
 * syncObj lock and bindingDone flag. For each transaction it calls getDifferentXAConnection, which
 * uses getServerNumber to avoid server processes recorded for earlier connections, and it calls
 * doSmallXact to interleave ordinary local transactions on the same connection. Any XA, naming or
 * SQL failure ends the whole process through System.exit.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jdriver.ThreadParent;

// ActivityThread contains the run() method of the JTA activity thread,
// plus helper routines used by it.

public class ActivityThread
 extends ThreadParent
 implements JTAParent
{
  /**
   * Default count of global transactions per thread, used when numjtaxacts is absent or not an
   * integer.
   */
  public static final String DEFNUMJTAXACTS = "10";
  /**
   * Default final answer; any other finalanswer value leads to rollback instead of commit.
   */
  public static final String DEFFINALANSWER = "commit";

  /**
   * Shared lock object for every ActivityThread, so the data source binding and its flag are
   * checked and set by one thread at a time.
   */
  public static final Integer syncObj = new Integer(0);
  /**
   * Set once the first thread has bound the data source; later threads see it under the syncObj
   * lock and skip binding.
   */
  public static boolean bindingDone = false;

  public ActivityThread()
  {
    super();
  }

  // Perform a small local transaction on the connection and commit or
  //  roll it back according to finalAnswer.

  public void doSmallXact(Connection con,
                          String stmtType,
                          String finalAnswer,
                          int fieldVal)
   throws SQLException
  {
    PreparedStatement pst = null;
    Statement st = null;

    // Only "stmt" (any case) builds a plain Statement with the values concatenated into the SQL;
    // every other type uses the parameterised form.
    if (stmtType.equalsIgnoreCase("stmt"))
    {
      st = con.createStatement();
      st.executeUpdate("insert into mytab values (" + fieldVal + "," + fieldVal + ")");
    }
    else
    {
      pst = con.prepareStatement("insert into mytab values (?, ?)");
      pst.setInt(1, fieldVal);
      pst.setInt(2, fieldVal);
      pst.executeUpdate();
    }

    // The row is committed only for "commit" in any case; any other value rolls the local work
    // back.
    if (finalAnswer.equalsIgnoreCase("commit"))
      con.commit();
    else
      con.rollback();
  }

  // Issue a JDBC query on the supplied connection to get the server
  //  process id for the Connection; -1 if it cannot be read.

  public int getServerNumber(Connection con, 
                             boolean commitRequired)
  {
    ResultSet rs = null;
    Statement st = null;
    // Stays -1 unless the query returns a row, so a failed or empty lookup gives -1.
    int serverNum = -1;

    try
    {
      st = con.createStatement();
      // Joins the connection table with the caller's own connection row on user id to find the
      // server process serving this connection.
      rs = st.executeQuery("select \"_Connect-Server\" from "+
              "pub.\"_Connect\" c, pub.\"_MyConnection\" m where c.\"_Connect-Usr\" = m.\"_MyConn-UserId\"");
      if (rs.next())
        serverNum = rs.getInt(1);
      rs.close();
      st.close();
      // Callers pass true only while the connection is not yet enlisted in a global transaction;
      // run passes false because there the query runs inside the XA branch.
      if (commitRequired)
        con.commit();
      return serverNum;
    }
    catch (SQLException se)
    {
      // errors are ignored; the value read so far is returned
      return serverNum;
    }
  }

  // Gets an XAConnection and its associated Connection whose server pid
  //  differs from the supplied pids; after three attempts the fourth
  //  connection is used without checking.

  public XAConnWrapper getDifferentXAConnection(String dbname,
                                                JTAHelper helper,
                                                int lastServerPid1,
                                                int lastServerPid2,
                                                int lastServerPid3)
   throws NamingException, SQLException
  {
    XAConnWrapper conWr = null;
    XAConnection xaCon = null;
    XAConnection xaCon2 = null;
    XAConnection xaCon3 = null;
    XAConnection xaCon4 = null;
    Connection con = null;
    Connection con2 = null;
    Connection con3 = null;
    Connection con4 = null;
    int connPid = -1;
    // Each attempt below runs only while no accepted connection exists; once one is accepted, the
    // connections opened by earlier attempts are closed.
    boolean goodConnFound = false;

    logMessage("getDifferentXAConnection - getting first connection");
    xaCon = helper.getXAConnection(dbname);
    con = xaCon.getConnection();
    con.setAutoCommit(false);
    logMessage("getDifferentXAConnection - got first connection");
    // The connection must differ from all three remembered pids; because unused slots hold -1 and
    // a failed lookup also yields -1, a connection whose pid cannot be read is rejected while any
    // slot is still -1.
    connPid = getServerNumber(con, true);

    // Example: with remembered pids 12, -1 and -1, a connection served by process 12 is rejected
    // and the next attempt is made.
    if ((connPid != lastServerPid1) &&
        (connPid != lastServerPid2) &&
        (connPid != lastServerPid3))
    {
      goodConnFound = true;
      conWr = new XAConnWrapper();
      conWr.setXAConnection(xaCon);
      conWr.setConnection(con);
      logMessage("getDifferentXAConnection - first connection good");
    }

    if (!goodConnFound)
    {
      logMessage("getDifferentXAConnection - getting second connection");
      xaCon2 = helper.getXAConnection(dbname);
      con2 = xaCon2.getConnection();
      con2.setAutoCommit(false);
      logMessage("getDifferentXAConnection - got second connection");
      connPid = getServerNumber(con2, true);

      if ((connPid != lastServerPid1) &&
          (connPid != lastServerPid2) &&
          (connPid != lastServerPid3))
      {
        goodConnFound = true;
        // The first connection is closed only now, after a different one has been accepted, so a
        // retry cannot be handed the same pooled connection again.
        con.close();
        xaCon.close();
        conWr = new XAConnWrapper();
        conWr.setXAConnection(xaCon2);
        conWr.setConnection(con2);
        logMessage("getDifferentXAConnection - second connection good");
      }
    }

    if (!goodConnFound)
    {
      logMessage("getDifferentXAConnection - getting third connection");
      xaCon3 = helper.getXAConnection(dbname);
      con3 = xaCon3.getConnection();
      con3.setAutoCommit(false);
      connPid = getServerNumber(con3, true);

      if ((connPid != lastServerPid1) &&
          (connPid != lastServerPid2) &&
          (connPid != lastServerPid3))
      {
        goodConnFound = true;
        // Both rejected connections stay open until this point for the same reason, and are closed
        // once the third is accepted.
        con.close();
        con2.close();
        xaCon.close();
        xaCon2.close();
        conWr = new XAConnWrapper();
        conWr.setXAConnection(xaCon3);
        conWr.setConnection(con3);
        logMessage("getDifferentXAConnection - third connection good");
      }
    }

    if (!goodConnFound)
    {
      logMessage("getDifferentXAConnection - getting fourth connection");
      // Last attempt: up to four XA connections may be open at once before the three rejected ones
      // are closed.
      xaCon4 = helper.getXAConnection(dbname);
      con4 = xaCon4.getConnection();
      con4.setAutoCommit(false);
      // use the fourth connection without checking its server pid
      con.close();
      con2.close();
      con3.close();
      xaCon.close();
      xaCon2.close();
      xaCon3.close();
      conWr = new XAConnWrapper();
      conWr.setXAConnection(xaCon4);
      conWr.setConnection(con4);
      logMessage("getDifferentXAConnection - fourth connection good");
    }
    // Never null: one of the four branches always sets conWr, unless an exception leaves the
    // method first.
    return conWr;
  }

  @Override
  public void run()
  {
    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String numJTAXactsText = null;
    String firstXactNumText = null;
    String localXactStmtTypeText = null;
    String localXactFinalAnswer = null;
    String finalAnswer = null;
    String noSwitchText = null;
    JTAHelper helper = new JTAHelper();
    boolean noSwitch = false;
    int numJTAXacts = 0;
    int firstXactNum = 0;
    int fieldVal = 0;
    // Pids of the first, second and third connections used for the previous transaction; each call
    // to getDifferentXAConnection avoids all three, so consecutive transactions are steered to
    // other server processes.
    int lastServerPid1 = -1;
    int lastServerPid2 = -1;
    int lastServerPid3 = -1;
    int ret = 0;
    int i;
    XAConnWrapper conWr = null;
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    PreparedStatement pst = null;
    Xid xid = null;

    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service = (String) argList.get("$service");
    numJTAXactsText = (String) argList.get("numjtaxacts");
    firstXactNumText = (String) argList.get("firstxactnum");
    localXactStmtTypeText = (String) argList.get("localstmttype");
    finalAnswer = (String) argList.get("finalanswer");
    localXactFinalAnswer = (String) argList.get("localfinalanswer");
    noSwitchText = (String) argList.get("noswitch");

    // A missing count falls back to the default, while a non-numeric count is replaced below after
    // a log message.
    if (numJTAXactsText == null)
      numJTAXactsText = DEFNUMJTAXACTS;

    if (finalAnswer == null)
      finalAnswer = ActivityThread.DEFFINALANSWER;

    try
    {
      numJTAXacts = Integer.parseInt(numJTAXactsText);
    }
    catch (NumberFormatException nfe)
    {
      logMessage("Invalid value for numjtaxacts - assuming "+
                 DEFNUMJTAXACTS);
      numJTAXacts = Integer.parseInt(DEFNUMJTAXACTS);
    }

    try
    {
      // firstxactnum has no default; a missing or non-numeric value ends the thread before
      // anything is bound or opened.
      firstXactNum = Integer.parseInt(firstXactNumText);
    }
    catch (NumberFormatException nfe)
    {
      logMessage("Invalid value for firstxactnum - exiting");
      return;
    }

    // The mere presence of noswitch turns switching off, whatever its value.
    if (noSwitchText != null)
      noSwitch = true;

    // The thread id becomes the value of both columns in every row this thread inserts, so each
    // thread's rows are told apart by this value.
    fieldVal = Integer.parseInt(threadID.trim());

    // bind the data source only once for all threads
    synchronized (syncObj)
    {
      // Checked inside the lock so that exactly one thread binds; a binding failure exits the
      // process rather than letting other threads retry.
      if (!ActivityThread.bindingDone)
      {
        try
        {
          logMessage("Binding datasource");
          helper.bindDataSource("progress", dbname, hostname, service,
                                username, password);
          helper.setDataSourceSpyAttributes("progress", dbname,
                                            "xaspy.log", true, true);
          logMessage("Bound datasource");
          ActivityThread.bindingDone = true;
        }
        catch (NamingException ne)
        {
          logMessage("Naming exception binding DataSource");
          System.out.println("Naming exception binding DataSource");
          System.exit(NAMINGEXCEPTION);
        }
        catch (NumberFormatException nfe)
        {
          logMessage("Invalid numeric value supplied to DataSource");
          System.out.println("Invalid numeric value supplied to DataSource");
          System.exit(INVALIDVALUE);
        }
        catch (IllegalArgumentException iae)
        {
          logMessage("Illegal argument supplied to DataSource");
          System.out.println("Illegal argument supplied to DataSource");
          System.exit(ILLEGALARGUMENT);
        }
      }
      // Transaction numbers run from firstxactnum up to, but not including, firstxactnum plus
      // numjtaxacts; for example 100 and 10 give Xids for 100 through 109.
      i = firstXactNum;
    }

    try
    {
      while (i < (firstXactNum + numJTAXacts))
      {
        // get first XA Connection in the (first) transaction
        conWr = getDifferentXAConnection(dbname, helper, lastServerPid1,
                                         lastServerPid2, lastServerPid3);
        xaCon = conWr.getXAConnection();
        con = conWr.getConnection();
        // The XA branch must not be committed by the driver's auto-commit, so it is turned off
        // before the transaction starts.
        con.setAutoCommit(false);
        logMessage("Got first XAConnection/Connection for transaction "
                   +i);

        xaRes = xaCon.getXAResource();
        logMessage("Obtained XAResource for transaction " +i);

        xid = helper.getXid(i, dbname, username);
        logMessage("Obtained Xid " +i);

        // TMNOFLAGS begins a new branch for this Xid; the pid query and insert that follow run
        // inside it.
        xaRes.start(xid, XAResource.TMNOFLAGS);
        logMessage("Started XA transaction " +i);

        lastServerPid1 = getServerNumber(con, false);
        logMessage("Recorded server pid for connection " +i);
        logMessage("Server id: "+lastServerPid1);

        // do Activity perturbation
        pst = con.prepareStatement("insert into mytab values (?, ?)");
        logMessage("Got prepared statement");
        pst.setInt(1, fieldVal);
        pst.setInt(2, fieldVal);
        pst.executeUpdate();

        logMessage("Inserted record");

        // Suspending detaches the branch from this connection so it can be resumed, possibly
        // through a different XAResource.
        xaRes.end(xid, XAResource.TMSUSPEND);
        logMessage("Suspended XA transaction " +i);

        // With switching on, the first connection is closed while its branch is only suspended, so
        // the resume below depends on the branch surviving that close.
        if (!noSwitch)
        {
          logMessage("Closing Connection");
          con.close();
          logMessage("Connection closed - closing XAConnection");
          xaCon.close();
          logMessage("XAConnection closed");
        }

        // get second XA Connection in the (first) transaction
        if (!noSwitch)
        {
          conWr = getDifferentXAConnection(dbname, helper, lastServerPid1,
                                           lastServerPid2, lastServerPid3);
          xaCon = conWr.getXAConnection();
          con = conWr.getConnection();
          con.setAutoCommit(false);
          logMessage("Got second XAConnection/Connection for transaction "
                     +i);
          xaRes = xaCon.getXAResource();
          logMessage("Obtained XAResource for transaction " +i);
        }

        // Under noSwitch this resumes on the same XAResource that suspended the branch; otherwise
        // on the resource of a connection from another server process.
        xaRes.start(xid, XAResource.TMRESUME);
        logMessage("Resumed transaction " +i);

        // record the server pid of the second connection
        if (!noSwitch)
        {
          // Under noSwitch lastServerPid2 and lastServerPid3 stay -1, so later connection choices
          // avoid only the first pid and -1.
          lastServerPid2 = getServerNumber(con, false);
          logMessage("Recorded server pid for connection " +i);
          logMessage("Server id: "+lastServerPid2);
        }

        // end the XA transaction successfully
        xaRes.end(xid, XAResource.TMSUCCESS);
        logMessage("Ended XA transaction " +i);

        // Runs after the branch has ended, so this insert and its commit or rollback form a
        // separate local transaction on the same connection.
        doSmallXact(con, localXactStmtTypeText, localXactFinalAnswer,
                    fieldVal);

        // PREPARE

        ret = xaRes.prepare(xid);
        logMessage("Called XAResource.prepare()");
        // Any return other than XA_OK triggers an immediate rollback, and the loop still goes on
        // to the final-answer step for the same Xid.
        if (ret == XAResource.XA_OK)
          logMessage("XAResource.prepare() succeeded");
        else
        {
          logMessage("XAResource.prepare() failed with ret code " + ret);
          logMessage("Transaction being rolled back");
          xaRes.rollback(xid);
          logMessage("Transaction rolled back");
        }

        // switch to a third connection before the final answer
        if (!noSwitch)
        {
          // Closes the connection used for the resumed work before prepare's outcome is applied,
          // so the final answer must be delivered through a third, fresh connection.
          logMessage("Closing Connection");
          con.close();
          logMessage("Connection closed - closing XAConnection");
          xaCon.close();
          logMessage("XAConnection closed");

          conWr = getDifferentXAConnection(dbname, helper, lastServerPid1,
                                           lastServerPid2, lastServerPid3);
          xaCon = conWr.getXAConnection();
          con = conWr.getConnection();
          con.setAutoCommit(false);
          logMessage("Got third XAConnection/Connection for transaction "
                     +i);
          xaRes = xaCon.getXAResource();
          logMessage("Obtained XAResource for transaction " +i);
          // Recorded outside any branch; getServerNumber is called without commit, so the query's
          // local work stays open until the next local commit or rollback.
          lastServerPid3 = getServerNumber(con, false);
          logMessage("Recorded server pid for connection " +i);
          logMessage("Server id: "+lastServerPid3);
        }

        // A second local transaction on whichever connection will carry the final answer, between
        // prepare and commit.
        doSmallXact(con, localXactStmtTypeText, localXactFinalAnswer,
                    fieldVal);

        // FINAL ANSWER
        if (finalAnswer.equalsIgnoreCase("commit"))
        {
          logMessage("Committing transaction " +i);
          // false requests the full two-phase commit of the prepared branch rather than a
          // one-phase commit.
          xaRes.commit(xid, false);
          logMessage("Transaction " +i+" committed");
        }
        else
        {
          logMessage("Rolling back transaction " +i);
          xaRes.rollback(xid);
          logMessage("Transaction " +i+" rolled back");
        }

        // Each loop closes its final connection pair, so no connection is kept between
        // transactions.
        logMessage("Closing Connection");
        con.close();
        logMessage("Connection closed - closing XAConnection");
        xaCon.close();
        logMessage("XAConnection closed");

        i++;
      }
      logMessage("Thread completed");
    }
    catch (XAException xe)
    {
      // Any XA error during any transaction stops the whole process, not just this thread.
      System.out.println("XAException received");
      logMessage("XAException received");
      xe.printStackTrace();
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne)
    {
      logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (SQLException ex)
    {
      // The SQL state, message and vendor code are written both to standard output and to the
      // thread's log before exiting.
      ex.printStackTrace();
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      logMessage("SQL Exception received");
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      System.exit(SQLEXCEPTION);
    }
  }

}
