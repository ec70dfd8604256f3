/*
 * Exercises insert, update and delete of one character large object against the destination
 * database only. setup opens the destination connection and prepares four statements over keys 1
 * to numRecs. run inserts the file-backed clob once per key, reads the rows back through the
 * scrollable select and compares each row with the clob, then overwrites every row with a second
 * file and compares again. It then deletes the keys and checks that a fresh select finds no rows.
 * Each phase ends the run on its first failure with a Status or driver error code, and cleanup
 * closes the connection afterward.
 */
package jdbc.networkprotocol;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Logger;

import jdbc.Common.PSCClob;
import jdbc.Common.PSCLevel;

public class ClobTest extends ByteSwapTest
{
  private PreparedStatement insertInDest = null;
  private PreparedStatement selectFromDest = null;
  private PreparedStatement updateDest = null;
  private PreparedStatement deleteFromDest = null;
  /**
   * Holds the last select's result, which run reuses for the insert check, the update loop and the
   * update check by rewinding it.
   */
  private ResultSet rs = null;
  /**
   * Source handed to PSCClob for the inserted clob; the update clob instead comes from a fixed
   * path under clobdata.
   */
  private String clobName;
  /**
   * Also picks the update file's subdirectory in run; null means no subdirectory.
   */
  private String charSet;

  /**
   * Leaves both names null; the setters supply them when this constructor is used.
   */
  public ClobTest()
  {
    clobName = null;
    charSet = null;
  }

  public ClobTest(
    String tableName,
    String driver, 
    String srcDBUrl, 
    String destDBUrl, 
    String userName, 
    String passWord, 
    int numRecs,
    String clobName,
    String charSet,
    String logName)
  {
    super(tableName, driver, srcDBUrl, destDBUrl, userName, passWord, numRecs, logName);
    this.clobName = clobName;
    this.charSet = charSet;
  }

  public void setClobName(String clobName)
  {
    this.clobName = clobName;
  }


  public void setCharSet(String charSet)
  {
    this.charSet = charSet;
  }

  /**
   * Opens only the destination connection, since every step of this test works on the destination;
   * a SQLException while preparing returns the driver's vendor code.
   */
  public int setup()
  {
    int rc=0;
    
    System.out.println("ClobTest setup");

    log = Logger.getLogger(logName);

    destConn = getDBConnection(destDBUrl);

    if(destConn == null)
      return Status.NO_DESTDB_CONNECTION;

    // Keys run from 1 to numRecs, matching the keys insertRecords assigns; with numRecs 10 the
    // select and the delete both cover keys 1 through 10.
    String querySql = "select * from " + tableName + " where pkey <= " + numRecs;
    String insertSql = "insert into " + tableName + " values(?, ?)";
    String updateSql = "update " + tableName + " set data = ? where pkey = ?";
    String deleteSql = "delete from " + tableName + " where pkey <= " + numRecs;

    try {
      // Scroll-sensitive so run can rewind this result set with beforeFirst and move to its end
      // with last.
      selectFromDest = destConn.prepareStatement(querySql, 
                                                 ResultSet.TYPE_SCROLL_SENSITIVE, 
                                                 ResultSet.CONCUR_UPDATABLE);
      insertInDest = destConn.prepareStatement(insertSql);
      updateDest = destConn.prepareStatement(updateSql, 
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
    int i;
    PSCClob clob;
    Date start, finish;

    String msg = tableName + ": " + clobName;

    log.fine("Inserting records into dest DB.");
    
    // Construct the PSCClob used for comparing against data in the DB
    try {
        // Any failure building the clob ends the run with SETUP_ERROR before anything is written.
        clob = new PSCClob(clobName, charSet, "clobtests");
    } catch(Exception e) {
       return Status.SETUP_ERROR;
    }
    
    // Insert CLOB into DB
    rc = insertRecords(clob, insertInDest);
    if (rc != 0)
    {
      log.info( msg + ": Insert Test FAILED");
          return rc;
    }
        
    log.fine("Selecting records from dest DB.");
    
    // Select records back from DB
    rs = selectRecords(destConn, selectFromDest);
    if(rs == null)
    {
      log.severe("Select on dest DB returned a null result set");
      return Status.SELECT_ERROR;
    }
   
    // Compare CLOBs: did they get inserted correctly?
    log.fine("Comparing selected clobs after insert & select");
    rc = compareClobs(clob, rs);
    if (rc != 0)
    {
      log.info( msg + ": Insert Test FAILED");
      return rc;
    }

    log.info( msg + ": Insert Test PASSED");

    // Create different CLOB for update
    
    PSCClob updateClob = null;

    i = 0;

    String updateData;

    // With charSet UTF-8 the path becomes clobdata/utf-8/update.html, using the platform
    // separator.
    if (charSet == null)
    {
        updateData = "clobdata" + File.separator + "update.html";
    }
    else
    {
        updateData = "clobdata" + File.separator 
                          + charSet.toLowerCase() 
                          + File.separator + "update.html";
    }
    
    try
    {    
      updateClob = new PSCClob (updateData, charSet, "clobtests");

      long len = 0;
      len = updateClob.getLength();
      
      // The compare above consumed the cursor, so it is rewound before the update loop reuses each
      // row's key.
      rs.beforeFirst();

      start = new Date();

	  // Update each CLOB in the DB with the CLOB from the file system
      while(rs.next())
      {
        // The length is narrowed to int for this overload, and the same clob is bound on every
        // row, so it is reset after each update.
        updateDest.setCharacterStream(1, updateClob.getReader(), (int)len);
        // Column 1 is the key, so each update targets a row the insert created.
        updateDest.setInt(2, rs.getInt(1));
            updateDest.executeUpdate();
            // Rewind the update clob for the next row
            updateClob.reset();
        i++;

      }

      // Log update performance
      if (log.isLoggable(PSCLevel.PERFORMANCE))
      {
      finish = new Date();
      log.log(PSCLevel.PERFORMANCE,  tableName + ": " + numRecs + " rows updated in " +
        ((finish.getTime() - start.getTime())));
      }

      // Catches a result set that yields a different number of rows than were inserted.
      if( i != numRecs)
      {
        log.severe( "Mismatch in record count");
          log.info( msg + ": Update Test FAILED");
        return Status.UPDATE_ERROR;
      }
    }
    catch(Exception e)
    {
      // i counts completed updates, so i+1 is the 1-based row that failed; after three updates a
      // failure reports record #4.
      log.severe("Can't update record # " + (i+1));
      log.severe(e.getMessage());
      log.info( msg + ": Update Test FAILED");
      return Status.UPDATE_ERROR;
    }

    // Compare to see if updateClob was written to DB...
    log.fine("Comparing selected records after update");
    try {
      // Rewinds the same result set instead of selecting again, so this check depends on the
      // scroll-sensitive cursor seeing the new values.
      rs.beforeFirst();
    }
  
    catch(SQLException e)
    {
      log.severe(e.toString());
      return (e.getErrorCode() != 0) ? e.getErrorCode() : Status.COMPARE_ERROR;
    }

    rc = compareClobs(updateClob, rs);

    if(rc != Status.SUCCESS)
    {
      log.info( msg + ": Update Test FAILED");
      return rc;
    }
   
    log.info(msg + ":  Update Test PASSED");
       

    try
    {
      // executeUpdate returns the deleted row count, which must equal numRecs exactly.
      i = deleteFromDest.executeUpdate();

      if(i != numRecs)
      {
        log.severe("Delete returned wrong row count");
        log.info( msg + ": Delete Test FAILED");
        return Status.DELETE_ERROR;
      }
    }
    catch(Exception e)
    {
      log.severe("Can't delete records. rc = " + rc);
      log.severe(e.toString());
      log.info( msg + ": Delete Test FAILED");
      return Status.DELETE_ERROR;
    }

    // Select the deleted records again; no rows should come back
    log.fine("Selecting records from dest DB after delete.");
     
    rs = selectRecords(destConn, selectFromDest);
    
    if(rs == null)
    {
      log.severe("Select on dest DB returned a null result set");
      return Status.SELECT_ERROR;
    }

    try
    {
      int cnt;

      /* Move to the last row and use its row number as the row count. */

      rs.last();
      // getRow gives 0 when there is no current row, so an empty result set reads as 0 and passes.
      cnt = rs.getRow();
      if(cnt == 0)
      {
        log.info( msg + ": Delete Test PASSED");
        rc = Status.SUCCESS;
      }
      else
      {
        log.info( msg + ": Delete Test FAILED");
        rc = Status.DELETE_ERROR;
      }
    }
    catch(SQLException e)
    {
      rc = e.getErrorCode();
      log.severe(e.toString() + ": " + rc);
      log.info( msg + ": Delete Test FAILED");
      // The vendor code is logged, but the result is always DELETE_ERROR.
      rc = Status.DELETE_ERROR;
    }

    return rc;
  }
  
  /**
   * Closes only the connection; a failure is logged, not returned.
   */
  public void cleanup()
  {
    try
    {
      if(destConn != null)  
      {
        destConn.close();
      }
    }
    catch(SQLException e)
    {
      log.severe("Can't cleanup db resources for " + destDBUrl + "rc = " + e.getErrorCode());
      log.severe(e.getMessage());
    }

  }

  /**
   * Inserts numRecs rows with keys 1 to numRecs, each carrying the whole clob from its start. rc
   * starts as INSERT_ERROR, so numRecs of 0 returns INSERT_ERROR. A row count other than 1 stops
   * the loop, while a SQLException is logged and the loop goes on; the value returned is the
   * status of the last row processed.
   */
  public int insertRecords(PSCClob clob, PreparedStatement pstmt)
  {
    int rc = Status.INSERT_ERROR;
    int i = 0;
    int cnt = 0;
    int pkey = 1;
    long len = 0;

    len = clob.getLength();

    for(i = 0; i < numRecs;i++)
    {
      try {
        pstmt.setInt(1, pkey);
        pstmt.setCharacterStream(2, clob.getReader(), (int)len);

        cnt = pstmt.executeUpdate();
        if(cnt != 1)
        {
          log.severe("Insert of clob failed. cnt = " + cnt);
          rc = Status.INSERT_ERROR;
      break;
        }
      
        log.finer("Wrote out clob # " + i);

        try
        {
        // Resets InputStream so it is written to DB from beginning, not from 
        // current position in the stream
          clob.reset();
          rc = Status.SUCCESS;
        }
        catch(Exception e)
        {
          log.severe(e.toString());
          rc = Status.INSERT_ERROR;
        }
      }
      catch(SQLException e)
      {
        rc = (e.getErrorCode() != 0) ? e.getErrorCode() : Status.INSERT_ERROR;
        log.severe("Can't insert clob.");
        log.severe("rc = " + rc);
        log.severe(e.toString());
        log.severe(e.getMessage());
      }
      // The key advances even after a failed row, so row i always uses key i+1.
      pkey++;
    }

    return rc;
  }

  /**
   * Reads rows from the cursor's current position, so callers must place rs before the first row.
   * Column 2 of each row is compared with the clob, which is rewound after each match, and the
   * first mismatch returns COMPARE_ERROR. A SQLException returns its vendor code, or COMPARE_ERROR
   * when that code is 0.
   */
  public int compareClobs(PSCClob clob, ResultSet rs)
  {
    int i = 0;

    // Now see if rs contains CLOBs contained in clob
    try
    {
      while(rs.next())
      {
        boolean eq = (clob.equals(rs.getCharacterStream(2)));
        if(!eq)
            {
                return Status.COMPARE_ERROR;
            }
                
            clob.reset();

        i++;
      }

    }
    catch(SQLException sqle)
    {
      int rc = (sqle.getErrorCode() != 0) ? sqle.getErrorCode() : Status.COMPARE_ERROR;
      log.severe("Can't compare char streams. rc = " + rc);
      log.severe(sqle.toString());
      return rc;
    }
    catch(Exception e)
    {
      log.severe("Exception attempting to compare clobs: " + e.toString());
      return Status.COMPARE_ERROR;
    }

    // A row count different from numRecs fails even when every row matched, for example 9 rows
    // back for 10 inserted.
    if(numRecs != i)
    {
      log.severe("Inserted " + numRecs + " records. Got back " + i);
      return Status.COMPARE_ERROR;
    }

    return Status.SUCCESS;
  }

}
