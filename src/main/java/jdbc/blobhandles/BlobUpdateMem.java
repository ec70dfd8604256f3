/*
 * Repeatedly overwrites one blob column with the contents of a single file and reads the column
 * back after each update, as the body of a thread. Settings arrive as strings in argList,
 * inherited from ThreadParent, and are checked and parsed before any connection is made. An
 * OpenEdge JDBC URL is then built, and all updates run inside one transaction. Each pass updates
 * the row whose key column equals clientnum and then advances clientnum by delta; initBlobNum only
 * numbers the log lines. Progress and errors go both to standard output, tagged with threadID, and
 * to logMessage.
 */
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

import jdbc.jdriver.ThreadParent;

/**
 * This test updates blobs.  The file passed in contains a blob.  The test
 * keeps updating the blob with the same file.  After each update it reads
 * the blob back.
 *
 */

public class BlobUpdateMem extends ThreadParent {

    //The default driver
    public static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    @Override
    public void run() {
        // These are the arguments passed in
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String clientnumText = null;
        String deltaText = null;
        String updateCountText = null;
        String initBlobNumText = null;
        String tableName = null;
        String blobNumFieldName = null;
        String blobFieldName = null;
        String blobFileName = null;
        String finalAnswer = null;
        String nwText = null;
        String spyOnText = null;
        // And these are the field values extracted from those arguments
        int clientnum = 0;
        int delta = 0;
        int updateCount = 0;
        int upCnt = 0;
        int initBlobNum = 0;
        int currentBlobNum = 0;
        int fileSize = 0;
        int crashPoint = 0;
        boolean spyOn = false;
        boolean verFileCreated = false;
        // misc other objects for use in executing the test
        String errorMessage = null;
        String URL = null;
        String phase = null;
        Connection con = null;
        PreparedStatement pst = null;
        PreparedStatement verpst = null;
        ResultSet verrs = null;
        File inFile = null;
        FileInputStream inFileStream = null;
        File inFileVer = null;
        InputStream inFileStreamVer = null;


        // Keys starting with $ carry the connection settings; the rest are test parameters.
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
        clientnumText = (String)argList.get("clientnum");
        deltaText = (String)argList.get("delta");
        updateCountText = (String)argList.get("updcount");
        initBlobNumText = (String)argList.get("initblobnum");
        tableName = (String)argList.get("tablename");
        blobNumFieldName = (String)argList.get("blobnumfieldname");
        blobFieldName = (String)argList.get("blobfieldname");
        blobFileName = (String)argList.get("blobfilename");
        finalAnswer = (String)argList.get("finalanswer");
        nwText = (String)argList.get("nw");
        spyOnText = (String)argList.get("spyon");

        System.out.println("Delta: " + deltaText);

        // The message names each missing argument it detects, so a null tablename plus an empty
        // dbname gives "Missing arguments: tablename dbname".
        if (updateCountText == null ||
            tableName == null || username.equals("") || dbname.equals("") ||
            hostname.equals("") || service.equals("")) {
            errorMessage = "Missing arguments:";
            if (clientnumText == null)
                errorMessage += " clientnum";
            if (deltaText == null)
                errorMessage += " delta";
            if (updateCountText == null)
                errorMessage += " updcount";
            if (tableName == null)
                errorMessage += " tablename";
            if (username.equals("") == true)
                errorMessage += " username";
            if (dbname.equals("") == true)
                errorMessage += " dbname";
            if (hostname.equals("") == true)
                errorMessage += " hostname";
            if (service.equals("") == true)
                errorMessage += " service";
            System.out.println("Thread " + threadID + " " + errorMessage);
            logMessage(errorMessage);
            return;
        }

        // Each numeric argument is parsed in its own try, so the log says which value could not be
        // parsed; any such failure ends the run.
        try {
            clientnum = Integer.parseInt(clientnumText);
        }
        catch (NumberFormatException nfe) {
            System.out.println("Thread " + threadID + " unable to translate " +
                                "clientnum value");
            logMessage("Unable to translate clientnum value");
            return;
        }

        try {
            delta = Integer.parseInt(deltaText);
        }
        catch (NumberFormatException nfe) {
            System.out.println("Thread " + threadID + " unable to translate " +
                                "delta value");
            logMessage("Unable to translate delta value");
            return;
        }

        try {
            updateCount = Integer.parseInt(updateCountText);
        }
        catch (NumberFormatException nfe) {
            System.out.println("Thread " + threadID + " unable to translate " +
                                "updcount value");
            logMessage("Unable to translate deletecount value");
            return;
        }

        // All three counts must be positive, because clientnum is the first key updated, delta is
        // the step between keys and updcount is the number of passes; clientnum 5, delta 3 and
        // updcount 4 update the rows keyed 5, 8, 11 and 14.
        if (clientnum <= 0) {
            System.out.println("Thread " + threadID + " invalid value for " +
                                "clientnum: " + clientnum);
            logMessage("Invalid value for clientnum: " + clientnum);
            return;
        }

        if (delta <= 0) {
            System.out.println("Thread " + threadID + " invalid value for " +
                                "delta: " + delta);
            logMessage("Invalid value for delta: " + delta);
            return;
        }

        if (updateCount <= 0) {
            System.out.println("Thread " + threadID + " invalid value for " +
                                "updcount: " + updateCount);
            logMessage("Invalid value for updcount: " + updateCount);
            return;
        }

        // Spy logging is on only for "true" in any letter case; an absent or different value
        // leaves it off.
        if (spyOnText != null) {
            spyOn = spyOnText.equalsIgnoreCase("true");
        }

        // initblobnum is optional: a missing value makes parseInt throw NumberFormatException just
        // as a bad one does, and both fall back to 1.
        initBlobNum = 1;
        try {
            initBlobNum = Integer.parseInt(initBlobNumText);
        }
        catch (NumberFormatException nfe) {
            initBlobNum = 1;
        }

        // Any value other than "rollback", in any case, commits at the end.
        if (finalAnswer == null)
            finalAnswer = "commit";


        try {

            //Determine if we are using host:port or host:service style URL
            try {
                // A numeric service is used as the port; any other value is sent as serviceName
                // with the port set to -1.
                Integer.parseInt(service);
                URL = "jdbc:datadirect:openedge://" + hostname + ":" + service +
                      ";databaseName=" + dbname;
            } catch (NumberFormatException nfe) {
                URL = "jdbc:datadirect:openedge://" + hostname + ":-1" +
                      ";databaseName=" + dbname + ";serviceName=" + service;
            }

            // nw is optional: a positive integer appends W= with that value to the URL, while
            // zero, a negative or non-numeric value adds nothing.
            try {
                if (nwText != null) {
                    crashPoint = Integer.parseInt(nwText);
                    if (crashPoint > 0) {
                        URL = URL + ";W=" + crashPoint;
                    }
                }
            }
            catch (NumberFormatException nfe) {
                //Ignored
            }

            if (spyOn) {
                URL += ";SpyAttributes=(log=(file)loader.log" +
                        ";logTName=yes;timestamp=yes)";
            }

            // find the blob file, get its length, then close it
            try {
                // File.length returns 0 for a missing file instead of throwing, so the stream is
                // opened only to raise FileNotFoundException and stop the run; the length is cast
                // to int for setBinaryStream and the buffer size.
                inFile = new File(blobFileName);
                fileSize = (int)inFile.length();
                inFileStream = new FileInputStream(inFile);
                inFileStream.close();
            }
            catch (FileNotFoundException fnfe) {
                System.out.println("Thread " + threadID + " file " +
                    blobFileName + " not found");
                logMessage("File " + blobFileName + " not found");
                return;
            }

            logMessage("Updating blobs in table " + tableName);

            // Loading the driver class lets DriverManager find it; failure lands in the
            // ClassNotFoundException handler below.
            Class.forName(driver);

            // phase names the step reported if a SQLException is caught.
            phase = "creating connection";

            con = DriverManager.getConnection(URL, username, password);
            // With autocommit off, every update in the loop belongs to one transaction, which is
            // only ended by the commit or rollback after the loop.
            con.setAutoCommit(false);

            logMessage("Connected to " + URL);


            phase = "creating statement";

            // Table and column names are joined into the SQL text; only the blob bytes and the key
            // value are bound as parameters.
            pst = con.prepareStatement("update " + tableName + " set " +
                                       blobFieldName + " = ? where " +
                                       blobNumFieldName + " = ?");
            verpst = con.prepareStatement("select " + blobFieldName +
                                          " from " + tableName + " where " +
                                          blobNumFieldName + " = ?");

            // One buffer the size of the file is allocated once and reused for each read-back.
            byte buf[] = new byte[fileSize];
            // Execute the test, which is to update the given table with
            // directed steps.
            for (int i = 0; i < updateCount; i++) {
                //Reset the update count
                upCnt = 0;
                //Add i to initBlobNum to get the blob number that is logged
                currentBlobNum = initBlobNum + i;

                logMessage("Updating blob " + currentBlobNum);
                // A new stream is opened each pass because the previous one is closed after its
                // update; the length given with it tells the driver how many bytes to send.
                inFileStream = new FileInputStream(inFile);

                pst.setBinaryStream(1, inFileStream, fileSize);
                pst.setInt(2, clientnum);

                // Exactly one row must match the key; zero or several matched rows end the run,
                // closing the statement and connection without an explicit commit or rollback.
                upCnt = pst.executeUpdate();
                inFileStream.close();
                if (upCnt == 1) {
                    verpst.setInt(1, clientnum);
                    verrs = verpst.executeQuery();
                    verrs.next();
                    inFileStreamVer = verrs.getBinaryStream(1);
                    // A single read call fills at most buf.length bytes of the stored blob.
                    inFileStreamVer.read(buf);
                    verrs.close();
                        System.out.println("Init: " + fileSize +
                               " Read back: " + buf.length);
                        logMessage("Init: " + fileSize +
                               " Read back: " + buf.length);
                }
                else {
                    System.out.println("Thread " + threadID + " " +
                                       "record " + i + " update failed");
                    logMessage("Record " + i + " update failed");
                    pst.close();
                    con.close();
                    return;
                }

                // The next pass targets the key delta higher, which is why delta must be positive.
                clientnum = clientnum + delta;
                logMessage("Updated blob " + currentBlobNum);
            }

            // The rollback or commit covers all updateCount updates together.
            if (finalAnswer.equalsIgnoreCase("rollback"))
                con.rollback();
            else
                con.commit();
            pst.close();
            con.close();
            return;
        }
        catch (SQLException ex) {
            // The phase tells which step was running when the exception came, and SQLState,
            // message and error code are logged for diagnosis.
            System.out.println("Thread " + threadID + " failed " + phase);
            System.out.println("Message:  " + ex.getMessage());
            logMessage("Failed " + phase);
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());
            ex.printStackTrace();
            return;
        }
        catch (ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
            return;
        }
        catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
    }
}
