/*
 * Exercises a lvarbinary(32000) column. It creates Blob32Table, inserts the files BlobLt32000.rtf,
 * BlobEq32000.rtf and BlobGt32000.rtf from the working directory as record numbers 1 to 3, then
 * reads the stored values back twice. The first read uses getBytes into newblobfileN and the
 * second uses getBinaryStream into newstreamfileN. One connection, opened with auto-commit off in
 * the constructor, is shared by all the steps. The isError flag then decides whether execute's
 * final step rolls back or commits before closing. execute runs the steps in the only workable
 * order: table, inserts, then the two reads.
 */
package jdbc.blob32000;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Blob32000 {

    /**
     * Stays null if the constructor fails. createTable then throws NullPointerException, which
     * execute catches, and execute's finally skips the commit or rollback because conn is null.
     */
    private Connection conn;
    /**
     * Set by insertBlobs and execute when they catch an error. Once true, it makes execute roll
     * back instead of committing.
     */
    private boolean isError = false;

    /**
     * Connection failures are only printed with a FAILED status; the object is still built, with
     * conn left null.
     */
    public Blob32000() {
        String[] list = jdbc.Common.Common.getList();
        String driver = list[0];
        String url = list[1];
        String username = list[2];
        String password = list[3];

        try {
            Class.forName(driver);
            conn = DriverManager.getConnection(url, username, password);
            conn.setAutoCommit(false);
        }
        catch (SQLException sqlEx) {
            System.out.println(sqlEx.getMessage());
            System.out.println(sqlEx.getSQLState());
            System.out.println(sqlEx.getErrorCode());
            jdbc.Common.Common.printStatus("FAILED");
        }
        catch (Exception ex) {
            System.out.println(ex);
            jdbc.Common.Common.printStatus("FAILED");
        }
    }

    public void createTable()
            throws SQLException {
        Statement stmt = conn.createStatement();
        String createSQL
                = "create table Blob32Table"
                + "(binary32 lvarbinary(32000), recordnum int)";

        // If Blob32Table already exists, this SQLException propagates to execute, which then skips
        // the inserts and both reads.
        stmt.executeUpdate(createSQL);
        System.out.println("Table created");
        stmt.close();

    }

    public void insertBlobs() {
        String lt32filename = "BlobLt32000.rtf";
        String eq32filename = "BlobEq32000.rtf";
        String gt32filename = "BlobGt32000.rtf";
        PreparedStatement pstmt = null;

        InputStream inlt32stream = null;
        InputStream ineq32stream = null;
        InputStream ingt32stream = null;

        try {
            int rowcount;
            int fileSize;

            // One prepared statement is reused for all three rows; each execution rebinds both the
            // stream and the record number.
            pstmt = conn.prepareStatement("Insert into Blob32Table values (?, ?)");

            inlt32stream = new BufferedInputStream(new FileInputStream(lt32filename));
            // available() reports the bytes readable from the freshly opened file, and that count
            // is passed to setBinaryStream as the length.
            fileSize = inlt32stream.available();
            System.out.println("Reading file " + lt32filename);
            System.out.println("File size = " + fileSize);

            pstmt.setBinaryStream(1, inlt32stream, fileSize);
            pstmt.setInt(2, 1);

            rowcount = pstmt.executeUpdate();
            System.out.println("Insert Succeeded");

            ineq32stream = new BufferedInputStream(new FileInputStream(eq32filename));
            fileSize = ineq32stream.available();
            System.out.println("Reading file " + eq32filename);
            System.out.println("File size = " + fileSize);

            pstmt.setBinaryStream(1, ineq32stream, fileSize);
            pstmt.setInt(2, 2);

            rowcount = pstmt.executeUpdate();
            System.out.println("Insert Succeeded");

            // This commit makes rows 1 and 2 durable before the third insert. If the third file
            // fails, the rollback in finally and in execute undoes only row 3.
            conn.commit();

            ingt32stream = new BufferedInputStream(new FileInputStream(gt32filename));
            fileSize = ingt32stream.available();
            System.out.println("Reading file " + gt32filename);
            System.out.println("File size = " + fileSize);

            pstmt.setBinaryStream(1, ingt32stream, fileSize);
            pstmt.setInt(2, 3);

            rowcount = pstmt.executeUpdate();
            System.out.println("Insert Succeeded");

        }
        catch (SQLException sqlEx) {
            System.out.println(sqlEx.getMessage());
            System.out.println(sqlEx.getSQLState());
            System.out.println(sqlEx.getErrorCode());
            jdbc.Common.Common.printStatus("FAILED");
            isError = true;
        }
        catch (IOException ioEx) {
            System.out.println(ioEx.getMessage());
            jdbc.Common.Common.printStatus("FAILED");
            isError = true;
        }
        catch (Exception ex) {
            System.out.println(ex);
            jdbc.Common.Common.printStatus("FAILED");
            isError = true;
        }
        finally {
            try {
                if (inlt32stream != null) {
                    inlt32stream.close();
                }
                if (ineq32stream != null) {
                    ineq32stream.close();
                }
                if (ingt32stream != null) {
                    ingt32stream.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                // Only an error caught in this method triggers this rollback, and isError stays
                // set so execute rolls back again instead of committing.
                if (isError == true) {
                    conn.rollback();
                }
            }
            catch (SQLException sqlEx) {
            }
            catch (IOException ioEx) {
            }
        }
    } //end insertBlobs

    // read each blob with getBytes() and write it to a file
    public void getBytesBlobs()
            throws SQLException {

        // Output files are numbered from 1 in result order; because of the ORDER BY, newblobfile1
        // holds recordnum 1.
        int i = 1;

        Statement stmt = null;
        ResultSet rs = null;
        int streamsize;
        FileOutputStream fos;
        File outfile;

        try {

            stmt = conn.createStatement();
            rs = stmt.executeQuery("Select * from Blob32Table order by recordnum");

            System.out.println("Using getBytes for LVARBINARY column");
            while (rs.next()) {
                System.out.println("RECORDNUM = " + rs.getInt(2));
                // getBytes returns the whole value at once, so data.length is the stored size of
                // that row.
                byte[] data = rs.getBytes(1);
                streamsize = data.length;
                System.out.println("Total LVARBINARY size = " + Integer.toString(streamsize));

                // Files are created in the working directory without an extension, and an existing
                // file of the same name is overwritten.
                outfile = new File("newblobfile" + Integer.toString(i));
                fos = new FileOutputStream(outfile);
                fos.write(data);
                fos.close();
                i++;
            }
        }
        catch (IOException ioEx) {
            System.out.println(ioEx.getMessage());
        }
        catch (SQLException e) {
            System.out.println(e.getMessage());
            
        }
        rs.close();
        stmt.close();
        return;
    }

    // read each blob with getBinaryStream() and write it to a file
    public void getBinaryStreamBlobs()
            throws SQLException, IOException {
        Statement stmt = null;
        ResultSet rs = null;
        InputStream instream = null;
        BufferedInputStream bufInStream = null;
        try {
            // read buffer for copying the stream
            byte[] buf = new byte[32001];
            int totalbytes = 0;
            // create an outputstream to write to a file
            FileOutputStream fos;
            File outfile;
            stmt = conn.createStatement();
            // This query has no ORDER BY, so newstreamfileN follows the server's row order, which
            // may differ from recordnum.
            rs = stmt.executeQuery("Select * from Blob32Table");
            int i = 1;
            System.out.println("Using getBinaryStream for LVARBINARY column");
            while (rs.next()) {
                totalbytes = 0;
                System.out.println("RECORDNUM = " + rs.getInt(2));
                // get the binary stream out of the resultSet
                instream = rs.getBinaryStream(1);
                bufInStream = new BufferedInputStream(instream);

                outfile = new File("newstreamfile" + Integer.toString(i));
                fos = new FileOutputStream(outfile);
                // just keep pushing the buffer from the inputstream to the outputstream.
                int numbytes;

                // read returns -1 only at end of stream. totalbytes sums the chunks, so reads of
                // 20000 and then 12000 bytes report 32000.
                while ((numbytes = bufInStream.read(buf)) != -1) {
                    fos.write(buf, 0, numbytes);
                    totalbytes += numbytes;

                }
                fos.close();
                System.out.println("Total LVARBINARY size = " + totalbytes + " bytes");
                // Closing the buffered stream per row also closes the underlying column stream
                // before the next row is fetched.
                bufInStream.close();
                i++;
            }
        }
        catch (IOException ioEx) {
            System.out.println(ioEx.getMessage());
        }
        catch (SQLException e) {
            System.out.println(e.getMessage());
        }
        finally {
            // done processing. close the stream, resultSet and Statement as needed
            if (instream != null) {
                instream.close();
            }
            if (bufInStream != null) {
                bufInStream.close();
            }
            if (rs != null) {
                rs.close();
            }
            if (stmt!= null) {
                stmt.close();
            }
        }
    }

    /**
     * Checked exceptions thrown by createTable and the two read methods stop the sequence here and
     * mark the run as failed.
     */
    public void execute() {
        try {
            createTable();
            insertBlobs();
            getBytesBlobs();
            getBinaryStreamBlobs();
        }
        catch (SQLException sqlEx) {
            System.out.println(sqlEx.getMessage());
            System.out.println(sqlEx.getSQLState());
            System.out.println(sqlEx.getErrorCode());
            jdbc.Common.Common.printStatus("FAILED");
            isError = true;
        }
        catch (IOException ioEx) {
            System.out.println(ioEx.getMessage());
            jdbc.Common.Common.printStatus("FAILED");
            isError = true;
        }
        catch (Exception ex) {
            System.out.println(ex);
            jdbc.Common.Common.printStatus("FAILED");
            isError = true;
        }
        finally {
            // Commits when no step reported an error and rolls back otherwise; closing failures
            // are ignored.
            try {
                if (conn != null) {
                    if (isError == true) {
                        conn.rollback();
                    }
                    else {
                        conn.commit();
                    }
                    conn.close();
                }
            }
            catch (SQLException sqlEx) {
            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // All work happens in the constructor and execute.
        new Blob32000().execute();
    }

}
