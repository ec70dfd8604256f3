/*
 * Creates an event table with a nullable LVARBINARY column, an index and a sequence, then inserts
 * fifty rows keyed by that sequence. Each row's binary column comes from a small, large or empty
 * file, or is set to SQL null. Each key is stored in the array s so readRecord can print the row
 * just inserted, and readTable finally prints every row by key. createTable must run first because
 * getSequence and both insert methods rely on what it creates. Any exception ends the run after it
 * is printed.
 */
package jdbc.blobinsertnull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class BlobInsertnull {

    /**
     * Read relative to the working directory; each file's length is cast to int when passed as the
     * stream length.
     */
    private static final String LAGFILENAME = "largetest.bmp";
    private static final String SMLFILENAME = "smalltest.bmp";
    private static final String EMPTYFILENAME = "emptytest.bmp";

    /**
     * The same value goes into CREATE_DATE for every row.
     */
    private long lDate = 1288601794537L;
    /**
     * One generated key per row: the three loops in execute fill indexes 0 to 19, 20 to 39 and 40
     * to 49, so each of the 50 slots is written once.
     */
    private long[] s = new long[50];
    private String pCreated = "P_CREATED";
    private String piActivated = "PI_ACTIVATED";
    private String iAssigned = "I_ASSIGNED";

    void execute(){
        try{
            String[] list = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];
            Class.forName(driver);
            Connection connection = DriverManager.getConnection(url,username,password);
            connection.setAutoCommit(true);
            createTable(connection);

            log("*********\n");
            //insert 20 records, each one with the small file.
            for (int i = 0 ; i<20 ; i++ ) {
                s[i] = getSequence(connection);
                doInsertColumn(connection, s[i], pCreated, lDate, SMLFILENAME, 125, 1, 2,false);

                readRecord(connection,s[i]);
                log("*********\n");
            }

            // Steps by 4 because each pass makes four rows: large file, small file plus an extra
            // table, empty file, and null. Passes start at 20, 24, 28, 32 and 36, so the last one
            // fills s[36] to s[39].
            for (int i = 20 ; i<40; i+=4) {
                s[i] = getSequence(connection);
                doInsertColumn(connection, s[i], piActivated, lDate, LAGFILENAME, 124, 1, 0,false);

                s[i+1] = getSequence(connection);
                doInsertColumn(connection, s[i+1], iAssigned, lDate, SMLFILENAME, 124, 1, 0,true);

                s[i+2] = getSequence(connection);
                doInsertColumn(connection, s[i+2], pCreated, lDate, EMPTYFILENAME, 124, 1, 0,false);

                s[i+3] = getSequence(connection);
                doInsertColumnWithNULL(connection, s[i+3], iAssigned, lDate, 124, 1, 0);

                // The four rows of a pass are read back only after all of them have been inserted.
                readRecord(connection,s[i]);
                log("*********\n");
                readRecord(connection,s[i+1]);
                log("*********\n");
                readRecord(connection,s[i+2]);
                log("*********\n");
                readRecord(connection,s[i+3]);
                log("*********\n");
            }

            // Last phase: ten small-file rows with PROCESS_INSTANCE_ID 0; they are not read back
            // one by one but appear in the final table dump.
            for (int i = 40 ; i<50 ; i++ ) {
                s[i] = getSequence(connection);
                doInsertColumn(connection, s[i], pCreated, lDate, SMLFILENAME, 0, 1, 0,false);
            }

          //dump the table for checking
            log("\n*********\n");
            readTable(connection);
            log("Done.");
            connection.close();
        }catch(IOException e){
            log(e.getMessage());
        }catch(SQLException e){
            log(e.getMessage());
        }catch (ClassNotFoundException e) {
            log(e.getMessage());
            return;
        }
    }

    static void log(String s){
        System.out.println(s);
    }

    void createTable(Connection connection)throws SQLException{
        Statement stmt = connection.createStatement();
        // EVENT_ID is the primary key, so a repeated key would be rejected; CONTEXT_OBJ is
        // nullable with no default, and the three id columns default to 0.
        String createTBL="CREATE TABLE BIZEVENT ( " +
                        " EVENT_ID                    BIGINT          NOT NULL," +
                        " TYPE                        VARCHAR(30)     NOT NULL," +
                        " VALUE                       VARCHAR(32)     NOT NULL," +
                        " CREATE_DATE                 BIGINT          NOT NULL," +
                        " CONTEXT_OBJ                 LVARBINARY(268435456)," +
                        "    PROCESS_INSTANCE_ID         BIGINT          DEFAULT 0," +
                        " PROCESS_TEMPLATE_ID         BIGINT          DEFAULT 0," +
                        " WORKSTEP_ID                 BIGINT          DEFAULT 0," +
                        " CONSTRAINT BIZEVENT_PKEY PRIMARY KEY(EVENT_ID)" +
                        " ) AREA SBM_TABLE_AREA";

        stmt.executeUpdate(createTBL);
        log("Table created.");
        // Commits only when auto-commit is off; execute turns it on, so these branches are skipped
        // on that path.
        if (!connection.getAutoCommit())
            connection.commit();

        String createIDX="CREATE INDEX IX_EVT_PIID_WSID ON BIZEVENT (PROCESS_INSTANCE_ID, WORKSTEP_ID) AREA SBM_INDEX_AREA";

        stmt.executeUpdate(createIDX);
        log("Index ceated.");
        if (!connection.getAutoCommit())
            connection.commit();

        // Every row's key is drawn from this sequence through getSequence.
        String createSEQ="CREATE SEQUENCE PUB.EVENT_ID_SEQ";

        stmt.executeUpdate(createSEQ);
        log("Sequence created.");
        if (!connection.getAutoCommit())
            connection.commit();
    }

    /**
     * Binds each numeric value as its decimal string, so eventID 7 becomes "7", and streams the
     * file's bytes into CONTEXT_OBJ. An empty file gives a zero-length stream, not SQL null.
     */
    void doInsertColumn(Connection connection, long eventID, String tValue, long cDate, String fileName, int piID, int ptID, int wID, boolean doCreateTable) throws SQLException,IOException{
        String insertSQL = "insert into BIZEVENT " +
        		" (EVENT_ID, TYPE, VALUE, CREATE_DATE, CONTEXT_OBJ, PROCESS_INSTANCE_ID, PROCESS_TEMPLATE_ID, WORKSTEP_ID) " +
        		" values(?,?,?,?,?,?,?,?)";
        log("execute: insert a record into BIZEVENT");
        PreparedStatement stmt = connection.prepareStatement(insertSQL);
        stmt.setString(1, String.valueOf(eventID));
        stmt.setString(2, "BizLogic");
        stmt.setString(3,tValue);
        stmt.setString(4,String.valueOf(cDate));
        File file = new File(fileName);
        FileInputStream fis = new FileInputStream(file);

        stmt.setBinaryStream(5, fis, (int)file.length());
        stmt.setString(6,String.valueOf(piID));
        stmt.setString(7,String.valueOf(ptID));
        stmt.setString(8,String.valueOf(wID));

        // When set, it creates table mytab_<eventID> on the same connection after the insert is
        // prepared and bound but before it runs; eventID 23 gives mytab_23.
        if (doCreateTable) {
            String crtTblSQL = "create table mytab_"+eventID+" (i int)";
            Statement crtTblStmt = connection.createStatement();
            crtTblStmt.executeUpdate(crtTblSQL);
            log("Created table mytab_"+eventID+".");
        }

        stmt.executeUpdate();
        stmt.close();
        log("Insert a record finish.");
    }

    /**
     * The values are concatenated into the statement text with a literal null for CONTEXT_OBJ, so
     * no parameters are bound; tValue is wrapped in single quotes.
     */
    void doInsertColumnWithNULL(Connection connection, long eventID, String tValue, long cDate, int piID, int ptID, int wID) throws SQLException{
        String insertSQL = "insert into BIZEVENT " +
                " (EVENT_ID, TYPE, VALUE, CREATE_DATE, CONTEXT_OBJ, PROCESS_INSTANCE_ID, PROCESS_TEMPLATE_ID, WORKSTEP_ID) " +
                " values("+eventID + ",'BizLogic','" + tValue + "'," + cDate + "," + "null"+ "," + piID + "," + ptID + "," + wID +")";
        log("execute: insert a record with null into BIZEVENT");
        PreparedStatement stmt = connection.prepareStatement(insertSQL);
        stmt.execute();
        stmt.close();
        log("Insert a record finish.");
        log("*********\n");
    }
    /**
     * Selects nextval from a system table and keeps the value of the last row read; if no row
     * comes back, the result stays 0.
     */
    long getSequence(Connection connection) throws SQLException{
        long lSeq = 0;
        String stmtSeqText = "SELECT PUB.EVENT_ID_SEQ.nextval from SYSPROGRESS.SYSCALCTABLE";
        PreparedStatement sst = connection.prepareStatement(stmtSeqText);
        ResultSet rss = sst.executeQuery();
        while ( rss.next() ){
               lSeq = rss.getLong(1);
        }
        if (rss != null) {
            rss.close();
            rss = null;
        }
        if (sst != null) {
            sst.close();
            sst = null;
        }
        return lSeq;
    }
    /**
     * Prints columns by position in the table's declared order. A null CONTEXT_OBJ gives a null
     * array, so that branch prints null instead of a length. EVENT_ID is the primary key, so at
     * most one row matches.
     */
    void readRecord(Connection connection,long seqKey) throws SQLException{

        //output the record with the given key.
        String stmtRecordText = "SELECT * from BIZEVENT where EVENT_ID=" + seqKey;
        PreparedStatement pst = connection.prepareStatement(stmtRecordText);
        ResultSet rs = pst.executeQuery();

        while ( rs.next() ){
            System.out.println("Event Id : " + rs.getLong(1));
            System.out.println("TYPE : " + rs.getString(2));
            System.out.println("VALUE : " + rs.getString(3));
            System.out.println("CREATE_DATE : " + rs.getLong(4));

            byte[] temp = rs.getBytes(5);
            if ( temp != null ){
                System.out.println("Context_Obj length : " + temp.length);
            }else {
                System.out.println("NULL Context_Obj : " + temp);
            }

            System.out.println("Process Template Id : " + rs.getLong(6));
            System.out.println("Process Instance Id : " + rs.getLong(7));
            System.out.println("Workstep Id : " + rs.getLong(8));
        }

        if (rs != null) {
            rs.close();
            rs = null;
        }
        if (pst != null) {
            pst.close();
            pst = null;
        }
    }

    /**
     * Applies the same per-row printing as readRecord to every row in EVENT_ID order, with a
     * separator line after each row.
     */
    void readTable(Connection connection) throws SQLException {

        //output all records.
        String stmtText = "SELECT * from BIZEVENT Order by EVENT_ID";
        System.out.println("Reading the records back from database");
        PreparedStatement pst = connection.prepareStatement(stmtText);
        ResultSet rs = pst.executeQuery();

        while ( rs.next() ){

             System.out.println("Event Id : " + rs.getLong(1));
             System.out.println("TYPE : " + rs.getString(2));
             System.out.println("VALUE : " + rs.getString(3));
             System.out.println("CREATE_DATE : " + rs.getLong(4));
             byte[] temp = rs.getBytes(5);
             if ( temp != null ){
                 System.out.println("Context_Obj length : " + temp.length);
             }else {
                 System.out.println("NULL Context_Obj : " + temp);
             }
             System.out.println("Process Template Id : " + rs.getLong(6));
             System.out.println("Process Instance Id : " + rs.getLong(7));
             System.out.println("Workstep Id : " + rs.getLong(8));
             System.out.println("******\n");
        }

        if (rs != null) {
            rs.close();
            rs = null;
        }
        if (pst != null) {
            pst.close();
            pst = null;
        }
    }

    public static void main(String[] args){
        new BlobInsertnull().execute();
    }
}
