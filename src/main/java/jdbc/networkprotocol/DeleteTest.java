/*
 * Checks that a delete removes rows. Rows with keys up to numRecs are copied from the source
 * database into the destination, deleted there, and selected again, expecting an empty result.
 * setup relies on the inherited setup for both connections before preparing four statements, and
 * run uses them in that order. cleanup closes the statements before handing the rest to the
 * inherited cleanup.
 */
package jdbc.networkprotocol;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jdbc.Common.PSCLevel;

public class DeleteTest extends ByteSwapTest
{
  private PreparedStatement selectFromSrc = null;
  private PreparedStatement selectFromDest = null;
  private PreparedStatement insertInDest = null;
  private PreparedStatement deleteFromDest = null;

  public DeleteTest()
  {
  }

  public DeleteTest(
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
  }

  public int setup()
  {
    int rc = 0;
    // The inherited setup must succeed first, since the statements below are prepared on srcConn
    // and destConn.
    rc = super.setup();
    if(rc != 0)
      return rc;

    // The select and the delete share the bound pkey <= numRecs, so the verifying select looks at
    // exactly the deleted keys.
    String querySql = "select * from " + tableName + " where pkey <= " + numRecs;
    String insertSql = "insert into " + tableName + " values(?, ?)";
    String deleteSql = "delete from " + tableName + " where pkey <= " + numRecs;

    try {
      selectFromSrc = srcConn.prepareStatement(querySql, 
                                               ResultSet.TYPE_SCROLL_SENSITIVE, 
                                               ResultSet.CONCUR_UPDATABLE);
      selectFromDest = destConn.prepareStatement(querySql, 
                                                 ResultSet.TYPE_SCROLL_SENSITIVE, 
                                                 ResultSet.CONCUR_UPDATABLE);
      insertInDest = destConn.prepareStatement(insertSql, 
                                               ResultSet.TYPE_SCROLL_SENSITIVE, 
                                               ResultSet.CONCUR_UPDATABLE);
      deleteFromDest = destConn.prepareStatement(deleteSql);
    }
    catch(SQLException e)
    {
      rc = e.getErrorCode();
      log.severe("Can't create prepared statements. rc = " + rc);
      log.severe("Message: " + e.toString());
    }

    return rc;
  }

  public int run()
  {
    int rc;
    ResultSet srcRS, destRS;

    log.fine("Running delete test for " + tableName);
    log.fine("Selecting records from src DB");

    // These source rows feed the insert below.
    srcRS = selectRecords(srcConn, selectFromSrc);
    if(srcRS == null)
    {
      log.severe("Select returned a null result set");
      return Status.SELECT_ERROR;
    }

    // Insert records
    log.fine("Inserting records into dest DB");
    rc = insertRecords(destConn, insertInDest, srcRS);

    if(rc != 0)
    {
      log.severe("Can't insert records");
      return rc;
    }

    log.fine("Deleting records from dest DB");
    // deleteRecords does not check the deleted count, so the reselect below is the only proof that
    // the rows are gone.
    rc = deleteRecords(destConn, deleteFromDest);
    if(rc != 0)
    {
      log.severe("Can't delete records");
      return rc;
    }

    // Verify delete by selecting the deleted keys again; no rows should
    // come back.
    log.fine("Attempting to select deleted records from dest DB");
    destRS = selectRecords(destConn, selectFromDest);
    if(destRS == null)
    {
      log.severe("Select returned a null result set");
      return Status.SELECT_ERROR;
    }
    
    // Move to the last row and read the row count. 0 rows would indicate
    // a successful delete.
    {
      boolean valid;
      int rowcnt;

      try
      {
        // On an empty result set last returns false and getRow returns 0; either a true flag or a
        // positive row count means rows remain.
        valid = destRS.last();
        rowcnt = destRS.getRow();

        log.fine("After delete. valid: " +
                 valid +
                 " row count: " +
                 rowcnt);

        // If the result set is valid or the row count > 0 it means
        // the delete did not occur
        if(valid || rowcnt > 0)
        {
          log.severe(tableName + ": invalid row count after delete");
          rc = Status.DELETE_ERROR;
        }
      }
      catch(SQLException e)
      {
        // The vendor error code becomes the result of the test.
        rc = e.getErrorCode();
        log.severe(tableName + ": Delete Test FAILED. rc: " + rc);
        log.severe(e.toString());
      }
    }
   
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
      if(deleteFromDest != null)
        deleteFromDest.close();
    }
    catch(SQLException e)
    {
      log.severe("Can't close prepared statements. rc = " + e.getErrorCode());
      log.severe("Message: " + e.toString());
    }

    // Statements are closed first, then the inherited cleanup runs.
    super.cleanup();
  }

  /**
   * Runs the delete once and returns SUCCESS whatever count it reports. The elapsed milliseconds
   * are logged only when the PERFORMANCE level is enabled, and a SQLException returns its vendor
   * code.
   */
  public int deleteRecords(Connection conn, PreparedStatement pstmt)
  {
    int rc;
    try
    {
      Date start = new Date();

      int cnt = pstmt.executeUpdate();

      if (log.isLoggable(PSCLevel.PERFORMANCE))
      {
      Date finish = new Date();
      log.log(PSCLevel.PERFORMANCE,  "Performance Data: " + tableName + ": " + numRecs + " rows deleted in " +
        ((finish.getTime() - start.getTime())));
      }

      rc = Status.SUCCESS;
      log.fine("Deleted " + cnt + " records");
    }
    catch(SQLException e)
    {
      rc = e.getErrorCode();
      log.severe("Can't delete records from dest DB. rc = " + rc);
      log.severe(e.toString());
    }

    return rc;
  }

}
