package jdbc.blobhandles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This test inserts blobs into a named table and then reads them back
 * out of the table.
 *
 * It takes the following parameters:
 *   dbname - the name of the database accessed
 *   port - the port number
 *   numrecs - the number of blob records written to the table
 *   blobfile - the file containing the blob that's written
 *   table - the name of the table into which the blob records are written
 * and the following optional parameter:
 *   spy - 'true' if the SPY driver is used, which is false by default
 */

public class InsertBlob {

    //The default driver
    public static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    /**
     * Every connection goes to localhost; only the port or service name and the database come from
     * properties.
     */
    public static String URLBase = "jdbc:datadirect:openedge://localhost:";

    public static void main(String[] args) {
        // These are the arguments passed in
        String dbname = System.getProperty("dbname");
        String port = System.getProperty("port");
        String username = System.getProperty("username",
                                             System.getProperty("user.name"));
        String password = System.getProperty("password", "");
        String tableName = System.getProperty("table");
        String blobFileName = System.getProperty("blobfile");
        // numrecs defaults to "0", which the check below rejects, so the property is in effect
        // required.
        String numBlobRecsText = System.getProperty("numrecs", "0");
        String spyOn = System.getProperty("spy", "false");
        // And these are the field values extracted from those arguments
        int numBlobRecs = 0;
        int blobSize = 0;
        int updateCount = 0;
        int blobNum = 0;
        int blobCount = 0;
        int readBlobSize = 0;
        // misc other objects for use in executing the test
        String errorText = null;
        String URL = URLBase;
        Connection con = null;
        Statement st = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        File blobFile = null;
        FileInputStream fin = null;
        InputStream blobIn = null;
        // Blobs are read back in 256-byte pieces and summed, so the size check does not depend on
        // how much a single read returns.
        byte[] readBuffer = new byte[256];
        int bytesRead = 0;


        // verify the numrecs parameter is valid
        try {
            numBlobRecs = Integer.parseInt(numBlobRecsText);
            if (numBlobRecs <= 0) {
                System.out.println("Invalid blob record count given: " +
                                    numBlobRecsText);
                System.out.println("Invocation: java -Ddbname=<dbname> " +
                                   "-Dport=<port> -Dnumrecs=<numrecs>");
                System.out.println("                 -Dblobfile=<blobfile> " +
                                    "-Dtable=<tabname> jdbc.blob.InsertBlob");
                System.exit(1);
            }
        }
        catch (NumberFormatException nfe) {
            System.out.println("Invalid blob record count given: " +
                               numBlobRecsText);
            System.out.println("Invocation: java -Ddbname=<dbname> " +
                               "-Dport=<port> -Dnumrecs=<numrecs>");
            System.out.println("                 -Dblobfile=<blobfile> " +
                               "-Dtable=<tabname> jdbc.blob.InsertBlob");
            System.exit(1);
        }

        // verify the dbname, port, and table parameters have been supplied
        if (dbname == null || port == null || tableName == null) {
            errorText = "Missing parameters:";
            if (dbname == null)
                errorText += " dbname";
            if (port == null)
                errorText += " port";
            if (tableName == null)
                errorText += " table";
            System.out.println(errorText);
            System.out.println("Invocation: java -Ddbname=<dbname> " +
                               "-Dport=<port> -Dnumrecs=<numrecs>");
            System.out.println("                 -Dblobfile=<blobfile> " +
                               "-Dtable=<tabname> jdbc.blob.InsertBlob");
            System.exit(1);
        }

        //Determine if we are using a port number or a service name
        try {
            Integer.parseInt(port);
            // A numeric port is used directly; a non-numeric value becomes serviceName with port
            // -1, for example port=mydb gives localhost:-1;databaseName=x;serviceName=mydb.
            URL = URLBase + port + ";databaseName=" + dbname;
        } catch (NumberFormatException nfe) {
            URL = URLBase + "-1;databaseName=" + dbname +
                  ";serviceName=" + port;
        }

        //Add the SpyAttributes if requested as an argument
        if (spyOn.equalsIgnoreCase("true"))
            URL += ";SpyAttributes=(log=(file)spy.log" +
                   ";logTName=yes;timestamp=yes)";

        // open the input file and get its length
        try {
            blobFile = new File(blobFileName);
            // The length is cast to int, so the blob file is assumed to be under 2 GB.
            blobSize = (int)blobFile.length();
            fin = new FileInputStream(blobFileName);
        }
        catch (FileNotFoundException fnfe) {
            System.out.println("Unable to open file " + blobFileName);
            System.out.println("Message: " + fnfe.getMessage());
            System.exit(2);
        }

        try {
            // Connect to the database via the given URL
            Class.forName(driver);
            con = DriverManager.getConnection(URL, username, password);
            // With autocommit on, each insert and the delete are committed as they run.
            con.setAutoCommit(true);
            st = con.createStatement();

            // Prepare a dynamic statement to insert the blob into the blob
            // table.
            pst = con.prepareStatement("insert into " + tableName +
                                       " values (?, ?)");
            System.out.println("Connected to " + URL);

            // write numBlobRecs copies of the blob.  The id number of the blob
            // is actually the record number in the table, as a monotonically
            // increasing set of integers.
            st.executeUpdate("delete from " + tableName);
            for (int i = 0; i < numBlobRecs; i++) {
                pst.clearParameters();
                // Ids run from 1 to numrecs, so the read-back can match blob numbers to insert
                // order.
                pst.setInt(1, i+1);
                pst.setBinaryStream(2, fin, blobSize);
                updateCount = pst.executeUpdate();
                fin.close();
                // The stream passed to the insert has been used up, so it is reopened before the
                // next row.
                fin = new FileInputStream(blobFileName);
                if (updateCount == 1)
                    System.out.println("Wrote blob " + (i+1));
                else {
                    System.out.println("Update count " + updateCount +
                                       " incorrect when writing blob " +
                                       (i+1));
                    // The loop stops on the first bad update count, and the count check below then
                    // reports the shortfall.
                    break;
                }
            }

            pst.close();
            fin.close();

            // Read the blob using the getBinaryStream method, and confirm it's
            // the expected length.
            System.out.println("Reading blobs to confirm table contents");
            rs = st.executeQuery("select * from " + tableName);
            while (rs.next() == true) {
                blobCount++;
                blobNum = rs.getInt(1);
                blobIn = rs.getBinaryStream(2);
                readBlobSize = 0;
                while ((bytesRead = blobIn.read(readBuffer)) != -1) {
                    readBlobSize += bytesRead;
                }
                blobIn.close();
                System.out.println("Read blob " + blobNum);
                if (readBlobSize == blobSize)
                    System.out.println("Blob " + blobNum +
                                       " has correct size");
                else {
                    System.out.println("Blob " + blobNum +
                                       " has wrong size");
                    System.out.println("Expected " + blobSize +
                                       " and found " + readBlobSize);
                }
            }
            // A mismatch is only reported; the process still exits with status 0.
            if (blobCount == numBlobRecs)
                System.out.println("Blob count correct");
            else {
                System.out.println("Blob count incorrect");
                System.out.println("Expected " + numBlobRecs +
                                   " and found " + blobCount);
            }
            rs.close();
            st.close();
            con.close();
            System.exit(0);
        }
        catch (SQLException ex) {
            System.out.println("SQL Exception caught");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            ex.printStackTrace();
            System.exit(3);
        }
        catch (ClassNotFoundException cnfe) {
            System.out.println("Unable to instantiate driver");
            System.exit(4);
        }
        catch (Throwable excp) {
            excp.printStackTrace();
            System.exit(5);
        }
    }
}
