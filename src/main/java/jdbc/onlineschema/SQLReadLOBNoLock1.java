/*
 * Reads a table under nolock on one connection while a second connection drops it without
 * committing. It first copies every itemphoto LOB from PUB.item into NOTPUB.item, pairing rows by
 * position, and commits. Next it opens a cursor on NOTPUB.item and reads one row's LOB, then drops
 * the table on the other connection, reads the next LOB, commits the drop and reads the remaining
 * rows. Each LOB's length is measured by streaming it in fixed-size chunks. SQL errors are sorted
 * by error code into a schema-lock report, a missing-table report or a generic one before exiting
 * with status 2.
 */
package jdbc.onlineschema;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLReadLOBNoLock1 {
    public static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    public static String spyDriver = "com.merant.jdbcspy.SpyDriver";
    /**
     * This is the byte count per read in getBlob; changing it alters how many reads are made, not
     * the total returned.
     */
    public final static int BLOBCHUNKSIZE      = 256;

    /**
     * Reads notpub.item under nolock with no ORDER BY, and getBlob takes itemphoto from this
     * result by name.
     */
    public final static String selQuery = "select allocated, catdescription, " +
        "category1, category2, " +      
        "catpage, itemname, itemnum, itemphoto, minqty, " +
        "onhand, onorder, price, reorder, special, weight " +
        "from notpub.item with (nolock)";
 
    public final static String dropQuery = "drop table notpub.item";

    /**
     * Both copy queries order by itemnum so copyLobs can pair rows by position. lip is the LOB
     * length that copyLobs passes as the stream length.
     */
    public final static String pubSelectQuery = "select allocated, catdescription, " +
        "category1, category2, " +      
        "catpage, itemname, itemnum, minqty, onhand, onorder, "+
        "price, reorder, special, weight, itemphoto, " +
        "length(itemphoto) lip from PUB.item order by itemnum with (nolock)";

    public final static String notpubSelectQuery = "select allocated, catdescription, " +
        "category1, category2, " +      
        "catpage, itemname, itemnum, minqty, onhand, onorder, "+
        "price, reorder, special, weight, itemphoto from NOTPUB.item order by itemnum with (nolock)";

    // Copies each itemphoto LOB from PUB.item into the matching NOTPUB.item row
    public static void copyLobs(Connection myConn) throws SQLException {
    
        Statement srcStmt = null;
        Statement trgStmt = null;
        ResultSet srcRs = null;
        ResultSet trgRs = null;

        int myItemnum = 0;
        InputStream fin = null;

        int blobSize = 0;
        
        // The target statement is updatable so each NOTPUB row's itemphoto can be rewritten
        // through updateBinaryStream and updateRow.
        srcStmt = myConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
        trgStmt = myConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_UPDATABLE);
        
        srcRs = srcStmt.executeQuery(pubSelectQuery);
        trgRs = trgStmt.executeQuery(notpubSelectQuery);

        // Advances both cursors together and stops at the end of the shorter one; if the source
        // runs out first, && skips advancing the target. Because rows are matched by position,
        // each photo lands on the right item only if both tables hold the same itemnums.
        while (srcRs.next() && trgRs.next()) {
          
            myItemnum = srcRs.getInt("itemnum");
            fin = srcRs.getBinaryStream("itemphoto");
            blobSize = srcRs.getInt("LIP");
            try {
                // lip gives the number of bytes to take from the source stream. The stream is
                // closed only after updateRow has written it, and only when it is non-null.
                trgRs.updateBinaryStream("itemphoto", fin, blobSize);
                trgRs.updateRow();
                if (fin != null)
                    fin.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // On an IOException the copy stops at this row, and the caller still commits
                // whatever rows were already updated.
                return;
            }

            System.out.println("%%% Copied lob " + myItemnum + 
                " size: " + blobSize);
        }

        srcRs.close();
        trgRs.close();
        srcStmt.close();
        trgStmt.close();
    }

    // Reads the itemphoto stream in 256 byte chunks and returns its total length
    public static int getBlob(ResultSet rs) throws SQLException {

        InputStream bin = null;
        byte [] lobBuffer = new byte[BLOBCHUNKSIZE];
        int blobByteCount = 0;
        int blobSize = 0;

        try {
            // JDBC returns a null stream for an SQL NULL LOB, and that case yields a size of 0.
            bin = rs.getBinaryStream("itemphoto");

            if (bin != null) {

                // Each read returns up to 256 bytes, or -1 at end of stream, and only real counts
                // are summed. A 600-byte LOB reads 256, 256 and 88 bytes, then -1, giving 600.
                while( blobByteCount != -1 ) {

                    //Read lobBuffer size chunk at one shot
                    blobByteCount = bin.read(lobBuffer);

                    if (blobByteCount != -1) {
                        blobSize += blobByteCount;
                    }
                }

                bin.close();
            }
        } catch (IOException ioe) {
            // A read failure is printed and reported as size 0, which passes the caller's
            // negative-size check.
            ioe.printStackTrace();
            return 0;
        }

        return blobSize;
    }

    public static void main(String args[]) {

        Connection dropTableConn = null;
        Connection readConnection = null;
        Statement st1 = null;
        Statement st2 = null;
        ResultSet rs1 = null;
        String hostname = "localhost";
        String dbname = System.getProperty("dbname", "testdb");
        String service = System.getProperty("service");
        String username = System.getProperty("user",
            System.getProperty("user.name"));
        String password = System.getProperty("pass", "zzz");
        String URL = null;
        String phase = null;
        String errorString = null;
        byte [] lobBuffer = new byte[BLOBCHUNKSIZE];
        boolean jdbcSpyOn = true;
        int byteCount = 0;

        phase = "verifying parameters";
        errorString = "Missing parameters:";
        // Only service lacks a default, so with user.name set it is the only parameter that can be
        // missing.
        if ((dbname == null) || (service == null) || (username == null) || 
            (password == null)) {

            if (dbname == null)
                errorString = errorString + " dbname";
            if (service == null)
                errorString = errorString + " service";
            if (username == null)
                errorString = errorString + " user";
            if (password == null)
                errorString = errorString + " pass";
                
            System.out.println(errorString);
            System.exit(1);
        }

        phase = "getting connections";
        System.out.println("Getting connections");
        try {
            Class.forName(driver);
            try {
                // A numeric service is used as the port; any other value gives port -1 plus a
                // serviceName attribute.
                Integer.parseInt(service); // is this numeric?
                URL = "jdbc:datadirect:openedge://" + hostname + ":" + service +
                    ";databaseName=" + dbname;
            } catch (NumberFormatException nfe) {
                URL = "jdbc:datadirect:openedge://" + hostname + ":" +
                    (-1) + ";databaseName=" + dbname + ";serviceName=" + service;
            }

            if (jdbcSpyOn == true) {
                URL = URL + ";SpyAttributes=(log=(file)spy.log" +
                       ";logTName=yes;timestamp=yes)";
            }

            // One connection reads the table with nolock while the other
            // drops it (autocommit off); the reads must not be blocked.
            
            dropTableConn = DriverManager.getConnection(URL, username,
                password);
            // Autocommit is off on this connection, so the later drop stays uncommitted until the
            // explicit commit after the second read.
            dropTableConn.setAutoCommit(false);
            dropTableConn.commit();
            System.out.println("Acquired first connection");
            
            readConnection = DriverManager.getConnection(URL, username, password);
            // Autocommit is off so the whole LOB copy is committed as one transaction by the
            // commit below.
            readConnection.setAutoCommit(false);
 
            // The copy is committed before the nolock cursor opens, so the drop test runs against
            // the copied photos.
            copyLobs(readConnection);
            readConnection.commit();

            System.out.println("Acquired second connection");
            st1 = readConnection.createStatement();
            rs1 = st1.executeQuery(selQuery);
            // The result of next is not checked, so NOTPUB.item must hold at least two rows for
            // the first two reads to land on records.
            rs1.next();
            byteCount = getBlob(rs1);

            if (byteCount < 0)
                throw new RuntimeException("Invalid LOB size returned: " +
                    byteCount);

            System.out.println("Obtained first record and LOB");
        
            // The drop runs on the other connection, inside its open transaction, while rs1 is
            // still positioned mid-table.
            st2 = dropTableConn.createStatement();
            st2.executeUpdate(dropQuery); // avoid auto commit
            System.out.println("Dropped table with no commit");

            // Reads the second row while the drop is pending on the other connection.
            rs1.next();
            byteCount = getBlob(rs1);

            if (byteCount < 0)
                throw new RuntimeException("Invalid LOB size returned: " +
                    byteCount);

            System.out.println("Obtained second record and LOB");

            // Commits the drop, and the loop below then reads every remaining row from the same
            // open cursor.
            dropTableConn.commit();
            System.out.println("Committed drop table");

            while (rs1.next()) {
                byteCount = getBlob(rs1);

                if (byteCount < 0)
                    throw new RuntimeException("Invalid LOB size " +
                        "returned: " + byteCount);
            }

            System.out.println("Read remainder of table");

            rs1.close();
            st1.close();
            st2.close();
            readConnection.close();
            dropTableConn.close();

        } catch(SQLException ex) {
            // Error codes -210065, -210001, -210005 and -210017 are reported as a failure to get a
            // schema lock, and -20005 as a missing table. Those two reports prefix their details
            // with %%%, while any other error prints them plain.
            if ((ex.getErrorCode() == -210065) || 
                (ex.getErrorCode() == -210001) ||
                (ex.getErrorCode() == -210005) ||
                (ex.getErrorCode() == -210017)){
                System.out.println("Unable to obtain schema lock");
                System.out.println("%%% Program failed while " + phase);
                System.out.println("%%% SQLState:   " + ex.getSQLState());
                System.out.println("%%% Message:    " + ex.getMessage());
                System.out.println("%%% Error code: " + ex.getErrorCode());

            } else if (ex.getErrorCode() == -20005) {
                System.out.println("Table does not exist");
                System.out.println("%%% Program failed while " + phase);
                System.out.println("%%% SQLState:   " + ex.getSQLState());
                System.out.println("%%% Message:    " + ex.getMessage());
                System.out.println("%%% Error code: " + ex.getErrorCode());

            } else {
                System.out.println("Program failed while " + phase);
                System.out.println("SQLState:   " + ex.getSQLState());
                System.out.println("Message:    " + ex.getMessage());
                System.out.println("Error code: " + ex.getErrorCode());
            }

            // Whichever connections were opened are closed with errors ignored before the exit
            // with status 2.
            if (dropTableConn != null) {
                try {
                    dropTableConn.close();
                } catch (SQLException se) {
                }
            }

            if (readConnection != null) {
                try {
                    readConnection.close();
                } catch (SQLException se) {
                }
            }

            System.exit(2);

        } catch (ClassNotFoundException fex){
            // Exit code 3 means the driver class is missing. Code 4 covers anything else,
            // including the RuntimeException thrown for a negative LOB size.
            System.out.println("Unable to instantiate JDBC driver");
            System.exit(3);

        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            e.printStackTrace();
            System.exit(4);
        }
    }
}
