/*
 * Copies rows with keys up to numRecs from the source database into the destination and checks
 * that they match. setup adds to the inherited setup a select on each database and an insert on
 * the destination. run selects from the source, inserts those rows through the inherited
 * insertRecords, selects the same keys from the destination, and returns the result of the
 * inherited compareResultSets. The first failing step ends run with its code.
 */
package jdbc.networkprotocol;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

public class InsertTest extends ByteSwapTest
{
  private PreparedStatement insertInDest = null;
  private PreparedStatement selectFromSrc = null;
  private PreparedStatement selectFromDest = null;

  public InsertTest()
  {
  }

  public InsertTest(
    String tableName,
    String driver, 
    String srcDBUrl, 
    String destDBUrl, 
    String userName, 
    String passWord, 
    int numRecs,
    String logName)
  {
    super(tableName, driver, srcDBUrl, destDBUrl, userName, passWord, numRecs, logName);
    // The logger is fetched here so the constructor's own message below has one to write to.
    log = Logger.getLogger(logName);
    log.fine("InsertTest constructor 2");
  }


  public int setup()
  {
    int rc = 0;
    rc = super.setup();
    if(rc != 0)
      return rc;

    String querySql = "select * from " + tableName + " where pkey <= " + numRecs;
    String insertSql = "insert into " + tableName + " values(?, ?)";

    try {
      // Scroll-sensitive result sets; the source one is used by both the insert and the compare.
      selectFromSrc = srcConn.prepareStatement(querySql, 
                                               ResultSet.TYPE_SCROLL_SENSITIVE, 
                                               ResultSet.CONCUR_UPDATABLE);
      selectFromDest = destConn.prepareStatement(querySql, 
                                                 ResultSet.TYPE_SCROLL_SENSITIVE, 
                                                 ResultSet.CONCUR_UPDATABLE);
      insertInDest = destConn.prepareStatement(insertSql, 
                                               ResultSet.TYPE_SCROLL_SENSITIVE, 
                                               ResultSet.CONCUR_UPDATABLE);
    }
    catch(SQLException e)
    {
      rc = e.getErrorCode();
      log.severe("Can't create prepared statements. " +
        "Message: " + e.toString() + " Error code: " + rc);
    }

    return rc;
  }

  public int run()
  {
    int rc = 0;
    ResultSet srcRS = null;
    ResultSet destRS = null;

    log.fine("Selecting records from src DB");

    srcRS = selectRecords(srcConn, selectFromSrc);
    if(srcRS == null)
    {
      log.severe("Select on src DB returned a null result set");
      return Status.SELECT_ERROR;
    }

    log.fine("Inserting records into dest DB");

    rc = insertRecords(destConn, insertInDest, srcRS);
    if(rc != 0)
    {
      log.severe("Can't insert records into dest DB");
      return rc;
    }

    log.fine("Selecting records from dest DB.");
    destRS = selectRecords(destConn, selectFromDest);

    if(destRS == null)
    {
      log.severe("Select on dest DB returned a null result set");
      return Status.SELECT_ERROR;
    }

    log.fine("Comparing src and dest select result sets.");
    // The compare's result is the result of the whole test.
    rc = compareResultSets(srcRS, destRS);

    return rc;
  }

  public void cleanup()
  {
    try
    {
      if(selectFromSrc != null)
        selectFromSrc.close();
      if(selectFromDest != null)
        selectFromDest.close();
      if(insertInDest != null)
        insertInDest.close();
    }
    catch(SQLException e)
    {
      log.severe("Can't close prepared statements. " +
        "Message: " + e.toString() + " Error code: " + e.getErrorCode());
    }

    // The inherited cleanup runs after the statements are closed.
    super.cleanup();
  }
}
