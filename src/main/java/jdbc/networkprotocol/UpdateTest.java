/*
 * Copies rows from a source database into a destination table, changes one column of every copied
 * row through an updatable result set, and reads the table again to compare. setup prepares five
 * statements on the two connections inherited from ByteSwapTest. run uses them in a fixed order:
 * select from source, insert into destination, select, update, select again, compare. cleanup
 * closes the statements before calling the parent's cleanup. Failures show up as a nonzero code or
 * a null result set, and run stops at the first one.
 */
package jdbc.networkprotocol;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import jdbc.Common.PSCLevel;

public class UpdateTest extends ByteSwapTest {
    /**
     * Each statement is prepared once in setup and reused by run; it stays null until setup
     * reaches it, so a setup that fails part way leaves the later statements null, which cleanup
     * allows for.
     */
    private PreparedStatement selectFromSrc		= null;
    private PreparedStatement selectFromDest1	= null;
    private PreparedStatement selectFromDest2	= null;
    private PreparedStatement insertInDest		= null;
    private PreparedStatement updateDest		= null;
    
    /**
     * Passes no connection details to the parent; the statements stay null until setup runs.
     */
    public UpdateTest() {
	    }

    /**
     * Hands every setting to ByteSwapTest; this class adds only the statement fields, which setup
     * fills.
     */
    public UpdateTest(String tName, String driver, String srcURL, String destURL, String user, String password, int recs, String file) {
	    super(tName, driver, srcURL, destURL, user, password, recs, file);
    }

    @Override
    public int setup() {
	    int rc = 0;
        
        // The parent must succeed first because the statements below are prepared on srcConn and
        // destConn; its nonzero code is passed back unchanged.
        rc = super.setup();
        if (rc != 0) return rc;
        
        // create PreparedStatements for use in the tests.
        //
        String querySql = "select * from " + tableName + " where pkey <= " + numRecs;
        String insertSql = "insert into " + tableName + " values(?, ?)";
        String updateSql = "update " + tableName + " set data = ? where pkey = ?";
        
        try {
            // Scroll-sensitive, updatable results are required because beforeFirst needs a
            // scrollable cursor and updateRecords writes back through the result set with
            // updateRow, which needs CONCUR_UPDATABLE.
            selectFromSrc 	= srcConn.prepareStatement(querySql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            
            // Two separate dest selects are needed because executing one PreparedStatement again
            // would close the result set it returned earlier, and run keeps the pre-update result
            // set open for the comparison.
            selectFromDest1 = destConn.prepareStatement(querySql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            selectFromDest2 = destConn.prepareStatement(querySql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            
            insertInDest	= destConn.prepareStatement(insertSql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            
            updateDest		= destConn.prepareStatement(updateSql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            
        } catch (SQLException e) {
            // A failure here leaves the statements not yet prepared null, and the driver's error
            // code becomes setup's result.
            rc = e.getErrorCode();
            log.severe("Can't create prepared statements.");
            log.severe("Message: " + e.toString());
            log.severe("Error code: " + rc);
        }
        
        return rc;
	}
    
    @Override
    public int run() {
        int rc = 0;
        
        log.fine("Running update test for " + tableName);
        
        // Get the records from the src DB.
        //
        log.fine("Selecting records from src DB");
        // selectRecords and insertRecords come from the parent; a null result set or a nonzero
        // code ends the test before anything further is done.
        ResultSet srcRS = selectRecords(srcConn, selectFromSrc);
		if (srcRS == null) {
			log.severe("Select returned a null result set for src DB");
			return Status.SELECT_ERROR;
		}
                    
        // Now insert these into the dest DB.
        //
        log.fine("Inserting records into dest DB");        
		// Every row of srcRS is written to the dest table with the two-value insert, so the dest
		// selects below find the copied rows.
		rc = insertRecords(destConn, insertInDest, srcRS);
		if (rc != 0) {
			log.severe(tableName + ": Can't insert records into dest DB");
			return rc;
		}
        
        // Now select these records from the dest DB.
        //
        log.fine("Select records from dest DB before update.");
        ResultSet destRS1 = selectRecords(destConn, selectFromDest1);
        if (destRS1 == null) {
            log.severe("Select returned a null result set from dest DB");
            return Status.SELECT_ERROR;
        }
        
        // Now update 1 column in each record.
        //
        // updateRecords takes a ResultSet, a PreparedStatement, and an integer indicating
        // which column to update (1, n, n+1,....).
        //
        log.fine("Update records in dest DB.");
        // Column 2 of the select * result is the one changed, and its JDBC type picks the change
        // in updateRecords. Any failure, whether a driver error code or INVALID_TYPE, is reported
        // as UPDATE_ERROR, so the specific code appears only in updateRecords's log.
        rc = updateRecords(destRS1, updateDest, 2);
        if (rc != 0) {
            log.severe("Can't update data for table " + tableName);
            rc = Status.UPDATE_ERROR;
            return rc;
        }
        
        // Now select the records from the dest DB after the update.
        //
        log.fine("Select records from dest DB AFTER update.");
        // This fresh read after the update must come from selectFromDest2, because running
        // selectFromDest1 again would close destRS1, which the comparison still needs.
        ResultSet destRS2 = selectRecords(destConn, selectFromDest2) ;
        if (destRS2 == null) {
            log.severe("Select returned a null result set from dest DB after update");
            return Status.SELECT_ERROR;
        }
        
        try {
            // Puts destRS2's cursor before its first row for the comparison; destRS1 is left
            // wherever updateRecords's loop stopped.
            destRS2.beforeFirst() ;
        } catch (Exception e) {
            log.severe("Can't get 1st element in destRS2 result set.");
            log.severe(e.toString());
            return Status.SELECT_ERROR;
        }
        
        log.fine("Comparing src and dest select result sets.");
        // destRS1 holds the values written through updateRow and destRS2 the values read back from
        // the table afterwards; whatever compareResultSets returns becomes run's result.
        rc = compareResultSets(destRS1, destRS2);
        
        return rc;
	}
    
    @Override
    public void cleanup() {
        try {
            // The null checks skip statements that setup never prepared; all five closes share one
            // try, so the catch logs the first SQLException.
            if (selectFromSrc != null) selectFromSrc.close();
            
            if (selectFromDest1 != null) selectFromDest1.close();
            if (selectFromDest2 != null) selectFromDest2.close();
            
            if (insertInDest != null)  insertInDest.close();
            
            if (updateDest != null) updateDest.close();
        } catch (SQLException e) {
            log.severe("Can't close prepared statements");
            log.severe("Message: " + e.toString());
            log.severe("Error code: " + e.getErrorCode());
        }
        
        // Called last, whether or not closing this class's statements failed.
        super.cleanup();
    }
    
    /**
     * Walks rs from its first row, changes the value in the given 1-based column of each row
     * according to that column's JDBC type, and writes the row back. Returns 0 on success,
     * INVALID_TYPE for an unsupported type, or the driver's error code.
     */
    public int updateRecords(ResultSet rs, PreparedStatement pstmt, int column) {
        int rc =  0;
        // Zero-based index of the row in progress, used to name the failing row in the error log.
        int i = 0;
        
        try {
            // Rewinds so that every row is visited even if rs was read before; this needs a
            // scrollable result set.
            rs.beforeFirst();
        
            Date start = new Date();
        
            // rs.next() is evaluated before the rc test, so after an unsupported type the cursor
            // still advances once more before the loop ends, but no further row is changed.
            while (rs.next() && (rc == 0)) {
                ResultSetMetaData srcRSMD = rs.getMetaData();
                int type = srcRSMD.getColumnType(column);
                
                if (log.isLoggable(PSCLevel.FINE)) {
                    log.fine("Update processing record " + i + " type = " + type);
                }
                
                // Each branch checks wasNull right after its read, because wasNull reports only on
                // the last column read. Each calls updateRow right after updateX, because moving
                // the cursor first would drop the pending change. A NULL value is logged and left
                // as it is.
                switch (type) {
                    // Update boolean.
                    //
                    case Types.BIT: {
                        boolean b = rs.getBoolean(column);
                        if (! rs.wasNull()) {
                            log.finer("boolean: " + b);
                            // true becomes false, and false becomes true.
                            if (b) b = false; else b = true;
                            rs.updateBoolean(column, b);
                            rs.updateRow();
                        } else {
                            log.finer("Null column for BIT");
                        }
                        break;
                    }
                    
                    // Update bytes.
                    // Just clear the second-lowest bit.
                    //
                    case Types.TINYINT: {
                        byte data = rs.getByte(column);
                        if (! rs.wasNull()) {
                            // 0xfd masks off bit 1 (value 2): 7 becomes 5, 5 stays 5 because that
                            // bit is already clear, and -1 (0xff) becomes 0xfd, which the byte
                            // cast turns into -3. A value with bit 1 already clear is written back
                            // unchanged.
                            byte newdata = (byte)(data & 0xfd);
                            rs.updateByte(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data);
                                log.finer("update: " + newdata);
                            }
                        } else {
                            log.finer("Null column for TINYINT");
                        }
                        break;
                    }
                    
                    // Update String.
                    // Just replace the first byte of the string with '!'.
                    //
                    case Types.VARCHAR:
                    case Types.CHAR: {
                        String s = rs.getString(column);
                        if (! rs.wasNull()) {
                            // An empty string has no first byte and is written back unchanged.
                            byte[] buf = s.getBytes();
                            if (buf.length > 0) buf[0] = 0x21;
                            String news = new String(buf);
                            rs.updateString(column, news);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + s);
                                log.finer("update: " + news);
                            }
                        } else {
                            log.finer("Null column for STRING");
                        }
                        break;
                    }
                    
                    // Update BigDecimal.
                    // Just negate them.
                    //
                    case Types.DECIMAL:
                    case Types.NUMERIC: {
                        BigDecimal data = rs.getBigDecimal(column);
                        if (! rs.wasNull()) {
                            // Negation keeps the scale, so 12.50 becomes -12.50; zero negates to
                            // zero and is written back unchanged.
                            BigDecimal newdata = data.negate();
                            rs.updateBigDecimal(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data.toString());
                                log.finer("update: " + newdata.toString());
                            }
                        } else {
                            log.finer("Null column for DECIMAL/NUMERIC");
                        }
                        break;
                    }
                    
                    // Update Integer.
                    // Just decrement it by one.
                    //
                    case Types.INTEGER: {
                        int data = rs.getInt(column);
                        if (! rs.wasNull()) {
                            // Integer.MIN_VALUE minus one wraps to Integer.MAX_VALUE.
                            int newdata = data - 1;
                            rs.updateInt(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data);
                                log.finer("update: " + newdata);
                            }
                        } else {
                            log.finer("Null column for INTEGER");
                        }
                        break;
                    }
                    
                    // Update Short.
                    // Decrement it by one, or increment it if it is 1 or less.
                    //
                    case Types.SMALLINT: {
                        short data = rs.getShort(column);
                        if (! rs.wasNull()) {
                            short newdata;
                            // Stepping down from above 1 and up from 1 or less keeps the result
                            // within short range: 5 becomes 4, 1 becomes 2, 0 becomes 1, -3
                            // becomes -2, and Short.MIN_VALUE becomes -32767.
                            if (data > 1) newdata = (short)(data - 1);
                            else newdata = (short)(data + 1);
                                
                            rs.updateShort(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data);
                                log.finer("update: " + newdata);
                            }
                        } else {
                            log.finer("Null column for SMALLINT");
                        }
                        break;
                    }
                    
                    // Update Float.
                    // Just decrement it by one.
                    //
                    case Types.REAL:
                    case Types.FLOAT: {
                        float data = rs.getFloat(column);
                        if (! rs.wasNull()) {
                            // A float cannot hold every integer above 2^24 in magnitude, so for
                            // example 1.0E8f - 1 rounds back to 1.0E8f and the value is written
                            // unchanged.
                            float newdata = data - 1;
                            rs.updateFloat(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data);
                                log.finer("update: " + newdata);
                            }
                        } else {
                            log.finer("Null column for FLOAT/REAL");
                        }
                        break;
                    }
                    
                    // Update Double.
                    // Just decrement it by one.
                    //
                    case Types.DOUBLE: {
                        double data = rs.getDouble(column);
                        if (! rs.wasNull()) {
                            // The same rounding holds for doubles beyond 2^53 in magnitude.
                            double newdata = data - 1;
                            rs.updateDouble(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data);
                                log.finer("update: " + newdata);
                            }
                        } else {
                            log.finer("Null column for DOUBLE");
                        }
                        break;
                    }
                    
                    // Update Date.
                    //
                    case Types.DATE: {
                        java.sql.Date data = rs.getDate(column);
                        if (! rs.wasNull()) {
                            // The old date is read only for the null check and the log; the new
                            // value is the current clock time, so what gets written depends on
                            // when the test runs.
                            Date now = new Date();
                            java.sql.Date newdata = new java.sql.Date(now.getTime());
                            rs.updateDate(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data.toString());
                                log.finer("update: " + newdata.toString());
                            }
                        } else {
                            log.finer("Null column for DATE");
                        }
                        break;
                    }
                    
                    // Update Time.
                    //
                    case Types.TIME: {
                        Time data = rs.getTime(column);
                        if (! rs.wasNull()) {
                            // As with DATE, a non-null time is replaced by the current clock time.
                            Date now = new Date();
                            Time newdata = new Time(now.getTime());
                            rs.updateTime(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data.toString());
                                log.finer("update: " + newdata.toString());
                            }
                        } else {
                            log.finer("Null column for TIME");
                        }
                        break;
                    }
                    
                    // Update Timestamp.
                    //
                    case Types.TIMESTAMP: {
                        Timestamp data = rs.getTimestamp(column);
                        if (! rs.wasNull()) {
                            Date now = new Date();
                            // As with DATE, a non-null timestamp is replaced by the current clock
                            // time.
                            Timestamp newdata = new Timestamp(now.getTime());
                            rs.updateTimestamp(column, newdata);
                            rs.updateRow();
                            if (log.isLoggable(PSCLevel.FINER)) {
                                log.finer("orig: " + data.toString());
                                log.finer("update: " + newdata.toString());
                            }
                        } else {
                            log.finer("Null column for TIMESTAMP");
                        }
                        break;
                    }
                    
                    default: {
                        log.severe("Invalid type: " + type);
                        // The row is left unchanged, and the nonzero rc ends the loop at its next
                        // test.
                        rc = Status.INVALID_TYPE;
                        break;
                    }
                }
            
                // Counts every visited row, including rows with a NULL value and the row with an
                // unsupported type.
                ++i;
            }
            
            if (log.isLoggable(PSCLevel.PERFORMANCE)) {
                Date finish = new Date();
                // Reports the milliseconds from the rewind to the end of the loop; the row count
                // shown is numRecs, not the number of rows visited.
                log.log(PSCLevel.PERFORMANCE, tableName + ": " + numRecs + " rows updated in " + (finish.getTime() - start.getTime()));
            }
        } catch (SQLException e) {
            // Rows already written with updateRow stay changed; an error in beforeFirst reports
            // row 0.
            rc = e.getErrorCode();
            log.severe("Can't update records. rc = " + rc + " row = " + i);
            log.severe(e.toString());
        }
        
        return rc;
    }
   
}
