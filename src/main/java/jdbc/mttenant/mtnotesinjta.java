/*
 * Drives one worker thread's share of a database workload. It opens an XA connection through a
 * shared JTAHelper data source and runs the setup statements in createnotes.sql. It then inserts,
 * updates and deletes numbered rows of mtsql1, all inside one XA branch. run parses the thread's
 * arguments from argList, binds the data source once for all instances under syncObj, and calls
 * rendezvous on syncPoint[0] after connecting, after the data work and before closing. The insert
 * and update statements are built from a comma-separated field list, and doSetTypes fills their
 * parameters from a matching type list using RandomGenerator and RandomLob. Each data loop stops
 * early once a file named endflagfile appears in the working directory.
 */
package jdbc.mttenant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jta.JTAHelper;
import jdbc.largedbutils.RandomGenerator;
import jdbc.largedbutils.RandomLob;

/**
 * Each instance is one worker thread; the static fields below are shared by every instance in the
 * JVM, so they carry the one-time bind and unbind state across threads.
 */
public class mtnotesinjta extends mtnotesParent {
    /**
     * Monitor for the one-time bind and unbind of the data source; being static, this one lock
     * covers every instance.
     */
    static final Integer syncObj = new Integer(0);
    /**
     * Set by the first thread whose bind succeeds so later threads skip binding; nothing in this
     * class clears it, so one successful bind serves the JVM for good.
     */
    static boolean bindingDone = false;
    /**
     * Same one-shot rule for the unbind step at the end of run; nothing in this class resets it.
     */
    static boolean unbindingDone = false;
    /**
     * Assigned by the binding thread and then used by every thread for getXAConnection, getXid and
     * unbindSources.
     */
    static JTAHelper helper = null;

    public mtnotesinjta() {
        super();
        // Joins the first shared sync point when the worker is built; the early returns in run and
        // its final step each call leave on the same point to balance this join.
        syncPoint[0].join();

    }

    /**
     * Builds a string of len characters, each picked by nextInt over the 62 letters and digits
     * below; a len of zero or less gives the empty string. A new unseeded Random is made on each
     * call, so the output is not tied to the seed argument that run gives RandomGenerator.
     */
    public String localRandomString(int len) {
        String returnVal = "";
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random randomGen = new Random();

        for (int i = 0; i < len; i++) {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }

        return (returnVal);
    }

    //Do setting all the JDBC types
    public void doSetTypes(PreparedStatement pst, Vector vtypes, RandomGenerator randGen, RandomLob randGenLob,
                    int recid, int len, String task, long setid, long groupid, String tnname) throws SQLException {
        // Binds parameter i+1 for each type token i, so vtypes needs exactly as many tokens as the
        // statement has placeholders. Positions 0, 1 and 2 always get set id, group id and tenant
        // name, and positions 6 and 19 get a tenant-prefixed string, whatever their type tokens
        // say; every other position is chosen by its token.
        String ptenant = "";

        //Setting
        for (int i = 0; i < vtypes.size(); i++) {
            //set id, group id and tenant name columns
            if (i == 0) {
                pst.setLong(i + 1, setid);
            }
            else if (i == 1) {
                pst.setLong(i + 1, groupid);
            }
            else if (i == 2) {
                pst.setString(i + 1, tnname);
            }
            //primary tenant field
            else if (i == 6) {
                // The prefix joins the ids and the name with no separator, e.g. setid 5, groupid
                // 12 and tnname T1 give 512T1, followed by a fixed-length random string built from
                // len.
                ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
                pst.setString(i + 1, ptenant + randGen.getFixedString(len, false, 5));
            }
            else if (i == 19) {
                ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
                // Same tenant prefix as position 6, followed by a variable-length random string
                // instead of a fixed one.
                pst.setString(i + 1, ptenant + randGen.getVariableString(len, false, 5));
            }
            //non-array simple types
            else if (((String)vtypes.get(i)).equals("i")) {
                // A plain i binds the record id itself rather than a random number, so a column
                // typed i can act as the key that the update and delete where clauses match on.
                pst.setInt(i + 1, recid);
            }

            else if (((String)vtypes.get(i)).equals("iv")) {
                pst.setInt(i + 1, randGen.getInteger());
            }

            else if (((String)vtypes.get(i)).equals("l")) {
                pst.setLong(i + 1, randGen.getBigint());
            }

            else if (((String)vtypes.get(i)).equals("c")) {
                // The text depends on the task: insert and update are compared case-insensitively,
                // and any other task value gets the X prefix, e.g. record 42 under update becomes
                // Update Rec 42.
                if (task.equalsIgnoreCase("insert")) {
                    pst.setString(i + 1, "Insert Rec " + Integer.toString(recid));
                }
                else if (task.equalsIgnoreCase("update")) {
                    pst.setString(i + 1, "Update Rec " + Integer.toString(recid));
                }
                else {
                    pst.setString(i + 1, "XXXXXXXXXX " + Integer.toString(recid));
                }
            }
            else if (((String)vtypes.get(i)).equals("cf")) {
                pst.setString(i + 1, randGen.getFixedString(len, false, 5));
            }
            else if (((String)vtypes.get(i)).equals("cfl")) {
                // cfl asks for a string 10000 characters longer than len, e.g. 10020 when len is
                // 20.
                pst.setString(i + 1, randGen.getFixedString(len + 10000, false, 5));
            }
            else if (((String)vtypes.get(i)).equals("cv")) {
                pst.setString(i + 1, randGen.getVariableString(len, false, 5));
            }
            else if (((String)vtypes.get(i)).equals("d")) {
                pst.setBigDecimal(i + 1, randGen.getBigDecimal(5));
            }

            else if (((String)vtypes.get(i)).equals("B")) {
                pst.setBoolean(i + 1, randGen.getBoolean());
            }
            else if (((String)vtypes.get(i)).equals("D")) {
                pst.setDate(i + 1, randGen.getDate());
            }
            else if (((String)vtypes.get(i)).equals("T")) {
                pst.setTime(i + 1, randGen.getTime());
            }
            else if (((String)vtypes.get(i)).equals("DT")) {
                pst.setTimestamp(i + 1, randGen.getTimestamp());
            }
            else if (((String)vtypes.get(i)).equals("DTTZ")) {
                // Time-zone timestamps are bound as text with setString rather than through a JDBC
                // temporal setter.
                pst.setString(i + 1, randGen.getTimestampTZ());
            }
            //fixed byte data
            else if (((String)vtypes.get(i)).equals("b")) {
                // Binds the bytes of this fixed 16-character string in the platform default
                // charset, so every record gets the same value.
                String paramBytes = "0123456789ABCDEF";
                byte[] parambData = new byte[paramBytes.length()];
                parambData = paramBytes.getBytes();
                pst.setBytes(i + 1, parambData);
            }
            //WRITE BLOB and CLOB Data
            else if (((String)vtypes.get(i)).equals("bl")) {
                ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
                // The LOB streams are built with the tenant prefix, and the length argument tells
                // the driver to read 25000 bytes from the stream; the clob branch below uses the
                // same size.
                pst.setBinaryStream(i + 1, randGenLob.getBlob(25000, ptenant), 25000);
            }
            else if (((String)vtypes.get(i)).equals("cl")) {
                ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
                pst.setAsciiStream(i + 1, randGenLob.getClob(25000, ptenant), 25000);
            }
            //array of simple types
            else if (((String)vtypes.get(i)).substring(0, 2).equals("Ac")) {
                // Array tokens are a two-letter prefix plus an element count, e.g. Ac4 gives four
                // character elements of 18 characters each, bound together as one string.
                int alen = 18;
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                String fixstr = randGen.getFixedString(alen, false, 0, nelem);
                pst.setString(i + 1, fixstr);
            }
            else if (((String)vtypes.get(i)).substring(0, 2).equals("Ai")) {
                // The count is parsed from after the prefix, e.g. Ai3 asks RandomGenerator for
                // three integers, returned as a single string for setString.
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getInteger(nelem));
            }
            else if (((String)vtypes.get(i)).substring(0, 2).equals("Al")) {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getBigint(nelem));
            }
            else if (((String)vtypes.get(i)).substring(0, 2).equals("AB")) {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getBoolean(nelem));
            }
            else if (((String)vtypes.get(i)).substring(0, 2).equals("Ad")) {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getBigDecimal(nelem, 2));
            }
            else if (((String)vtypes.get(i)).substring(0, 2).equals("AD") && !((String)vtypes.get(i)).startsWith("ADT")) {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getDate(nelem));
            }
            else if (((String)vtypes.get(i)).substring(0, 2).equals("AT")) {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getTime(nelem));
            }
            else if (((String)vtypes.get(i)).startsWith("ADT") && !((String)vtypes.get(i)).startsWith("ADTTZ")) {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(3));
                pst.setString(i + 1, randGen.getTimestamp(nelem));
            }
            else if (((String)vtypes.get(i)).startsWith("ADTTZ")) {
                // Five-letter prefix, e.g. ADTTZ2 yields two time-zone timestamps.
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(5));
                pst.setString(i + 1, randGen.getTimestampTZ(nelem));
            }
            else {
                // An unknown token only logs, so this parameter keeps whatever value it held from
                // an earlier row on the same statement, or none on the first row.
                logMessage("Not implemented type!");
            }
        }
    }

    //Insert the records
    public void doInsert(Connection con, PreparedStatement pst, int start, int end, RandomGenerator randGen,
                         RandomLob randGenLob, int len, String typesText, long setid, long groupid, String tnname) {
        // Inserts records start through end inclusive with one executeUpdate each; auto-commit was
        // turned off in run, so every row stays in the open XA branch. The first exception of any
        // kind ends the loop with no retry, e.g. range 1 to 500 failing at 230 leaves 1 to 229
        // inserted.
        String subphase = "";
        int serrorcode = 0;
        boolean stopflag = false;
        // Checked before every record; once a file named endflagfile exists in the working
        // directory, each loop that checks it stops at its next record.
        File fexist = new File("endflagfile");
        Vector vtypes = new Vector();
        String token = "";
        StringTokenizer typeTokens;

        // Default delimiters matter only for the first hasMoreTokens call; nextToken(",") then
        // switches the delimiter to comma alone, so spaces stay inside tokens and "i, cf" yields "
        // cf", which matches no type.
        typeTokens = new StringTokenizer(typesText);

        while (typeTokens.hasMoreTokens()) {
            //skip the , in the field list
            token = typeTokens.nextToken(",");
            vtypes.add(token);
        }

        logMessage("Start inserting...");

        // recid only advances after a successful execute, and a start greater than end inserts
        // nothing.
        int recid = start;
        while (recid <= end && stopflag == false &&
               fexist.exists() == false) {
            try {
                subphase = "Set type at record " +
                           Integer.toString(recid);
                doSetTypes(pst, vtypes, randGen, randGenLob, recid, len, "insert", setid, groupid, tnname);

                subphase = "Execute insert at record " +
                           Integer.toString(recid);

                pst.executeUpdate();

                //report on every 100 records
                if (recid % 100 == 0) {
                    logMessage("Record " +
                               Integer.toString(recid) +
                               " was inserted");
                }

                recid++;
            } catch (SQLException ex) {
                serrorcode = ex.getErrorCode();
                logMessage("SQL Exception received while " +
                           subphase);
                logMessage("SQLState: " +
                           ex.getSQLState());
                logMessage("Message:  " +
                           ex.getMessage());
                logMessage("Error Code:   " +
                           serrorcode);
                stopflag = true;
            } catch (Exception e) {
                logMessage("Unexpected exception when" +
                           subphase);
                stopflag = true;
            }
        }

        logMessage("Finish inserting...");
    }

    //Update the records with new values
    public void doUpdate(Connection con, PreparedStatement pst, int start, int end, RandomGenerator randGen,
                         RandomLob randGenLob, int len, String typesText, long setid, long groupid, String tnname) {
        // Updates records start through end inclusive with fresh random values. The type list
        // arrives with the search type appended by run, so the last placeholder, in the where
        // clause, gets the key for this record.
        String subphase = "";
        int serrorcode = 0;
        // Counts consecutive lock failures on the current record; while it is nonzero, the values
        // already bound are reused instead of being generated again.
        int retry = 0;
        boolean stopflag = false;
        File fexist = new File("endflagfile");
        Vector vtypes = new Vector();
        String token = "";
        StringTokenizer typeTokens;

        typeTokens = new StringTokenizer(typesText);

        while (typeTokens.hasMoreTokens()) {
            //skip the , in the field list
            token = typeTokens.nextToken(",");
            vtypes.add(token);
        }

        logMessage("Start updating...");

        int recid = start;
        while (recid <= end && stopflag == false &&
               fexist.exists() == false) {
            try {
                // Skipping doSetTypes on a retry keeps the same values for the record and avoids
                // drawing more values from the random generators.
                if (retry == 0) {
                    subphase = "Set type at record " +
                               Integer.toString(recid);
                    doSetTypes(pst, vtypes, randGen, randGenLob, recid, len, "update", setid, groupid, tnname);
                }

                subphase = "Execute update at record " +
                           Integer.toString(recid);

                pst.executeUpdate();
                // Reset after a success so the next record binds new values.
                retry = 0;

                //report on every 100 records
                if (recid % 100 == 0) {
                    logMessage("Record " +
                               Integer.toString(recid) +
                               " was updated");
                }

                recid++;
            } catch (SQLException ex) {
                serrorcode = ex.getErrorCode();
                if (serrorcode == -210015) //lock not available
                {
                    // Each lock failure retries the same record straight away, with no pause
                    // between attempts.
                    retry++;
                    logMessage("can't get lock, try: " +
                               Integer.toString(retry) +
                               " at recid " +
                               Integer.toString(recid));

                    // After 1000 failed attempts the record is skipped: recid moves on and retry
                    // resets, so the next record is bound fresh rather than reusing the old
                    // values.
                    if (retry >=
                        1000) {
                        logMessage("SQL Exception received while " +
                                   subphase);
                        logMessage("SQLState: " +
                                   ex.getSQLState());
                        logMessage("Message:  " +
                                   ex.getMessage());
                        logMessage("Error Code:   " +
                                   serrorcode);
                        ++recid;
                        retry = 0;
                        logMessage(
                            "give up after try 1000 times to get the locks, move to the next record.");
                    }
                } else {
                    logMessage("SQL Exception received while " +
                               subphase);
                    logMessage("SQLState: " +
                               ex.getSQLState());
                    logMessage("Message:  " +
                               ex.getMessage());
                    logMessage("Error Code:   " +
                               serrorcode);
                    // Any SQL error other than the lock error ends the whole update pass, as does
                    // any other exception below.
                    stopflag = true;
                }
            } catch (Exception e) {
                logMessage("Unexpected exception when" +
                           subphase);
                stopflag = true;
            }
        }

        logMessage("Finish updating...");
    }

    //Do delete old values
    public void doDelete(Connection con, PreparedStatement pst, int start, int end) {
        // Deletes records start through end inclusive by binding recid to the only placeholder,
        // which run's delete statement compares with the search field. Lock failures follow the
        // same 1000-attempt rule as doUpdate.
        String subphase = "";
        int serrorcode = 0;
        int retry = 0;
        boolean stopflag = false;
        File fexist = new File("endflagfile");

        logMessage("Start deleting...");

        int recid = start;
        while (recid <= end && stopflag == false &&
               fexist.exists() == false) {
            try {
                // On a retry the parameter still holds recid, so only the first attempt for a
                // record binds it.
                if (retry == 0) {
                    subphase = "Set type at record " +
                               Integer.toString(recid);
                    pst.setInt(1, recid);
                }

                subphase = "Execute delete at record " +
                           Integer.toString(recid);

                pst.executeUpdate();
                retry = 0;

                //report on every 100 records
                if (recid % 100 == 0) {
                    logMessage("Record " +
                               Integer.toString(recid) +
                               " was deleted");
                }

                recid++;
            } catch (SQLException ex) {
                serrorcode = ex.getErrorCode();
                if (serrorcode == -210015) //lock not available
                {
                    retry++;
                    logMessage("can't get lock, try: " +
                               Integer.toString(retry) +
                               " at recid " +
                               Integer.toString(recid));

                    if (retry >=
                        1000) {
                        logMessage("SQL Exception received while " +
                                   subphase);
                        logMessage("SQLState: " +
                                   ex.getSQLState());
                        logMessage("Message:  " +
                                   ex.getMessage());
                        logMessage("Error Code:   " +
                                   serrorcode);
                        ++recid;
                        retry = 0;
                        logMessage(
                            "give up after try 1000 times to get the locks, move to the next record.");
                    }
                } else {
                    logMessage("SQL Exception received while " +
                               subphase);
                    logMessage("SQLState: " +
                               ex.getSQLState());
                    logMessage("Message:  " +
                               ex.getMessage());
                    logMessage("Error Code:   " +
                               serrorcode);
                    stopflag = true;
                }
            } catch (Exception e) {
                logMessage("Unexpected exception when" +
                           subphase);
                stopflag = true;
            }
        }

        logMessage("Finish deleting...");
    }

    @Override
    public void run() {
        // Order matters throughout: arguments are parsed and checked first, the data source is
        // bound before any connection is taken, the XA branch is started before the setup file
        // runs, and the statements are closed before the sync point is left and the data source
        // unbound.
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;
        String seedText = null;
        String istartText = null;
        String iendText = null;
        String ustartText = null;
        String uendText = null;
        String dstartText = null;
        String dendText = null;
        String fields = null;
        String types = null;
        String sfield = "nothing";
        String stype = "notype";
        String til = null;
        String lenText = null;
        String setidText = null;
        String groupidText = null;
        String user = null;
        String tnname = null;
        String alphabet = null;
        RandomGenerator randGen = null;
        RandomLob randGenLob = null;
        String disconopt = "";

        XAConnection xaCon = null;
        XAResource xaRes = null;
        Xid xid = null;

        Connection con = null;
        PreparedStatement pst = null;
        PreparedStatement ipst = null;
        PreparedStatement upst = null;
        PreparedStatement dpst = null;

        // Default used when TIL is missing or the empty string.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

        // Numeric arguments that are not supplied keep these defaults: zero for ranges, seed and
        // ids, and zero for len, which is replaced by defaultLen later.
        int len = 0;
        int defaultLen = 20;
        int seed = 0;
        int istart = 0;
        int iend = 0;
        int ustart = 0;
        int uend = 0;
        int dstart = 0;
        int dend = 0;
        long setid = 0;
        long groupid = 0;
        String stmtText = "";
        String iText = "";
        String uText = "";
        String dText = "";
        String phase = "";
        String parmTranslated = "";
        String str = "";
        String subText = "";
        // Resolved against the working directory, the same place doInsert, doUpdate and doDelete
        // look for endflagfile.
        String SQL_FILE = "createnotes.sql";


        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
        driverClass = (String)
            argList.get("driver");
        url = (String)argList.get("url");
        seedText = (String)argList.get("seed");
        istartText = (String)argList.get("istart");
        iendText = (String)argList.get("iend");
        ustartText = (String)argList.get("ustart");
        uendText = (String)argList.get("uend");
        dstartText = (String)argList.get("dstart");
        dendText = (String)argList.get("dend");
        lenText = (String)argList.get("len");
        setidText = (String)argList.get("setid");
        groupidText = (String)argList.get("groupid");
        tnname = (String)argList.get("tnname");
        fields = (String)argList.get("fields");
        types = (String)argList.get("types");
        sfield = (String)argList.get("sfield");
        stype = (String)argList.get("stype");
        til = (String)argList.get("TIL");
        user = (String)argList.get("user");
        alphabet = (String)argList.get("alphabet");
        disconopt = (String)argList.get("disconopt");

        try {

            // parmTranslated names the value being parsed so the catch can report which argument
            // failed, e.g. seed when the seed text is abc.
            parmTranslated = "user";
            // A user argument, when given, replaces the $username value.
            if (user != null)
                username = user;

            parmTranslated = "len";
            if (lenText != null)
                len = Integer.parseInt(lenText);

            parmTranslated = "seed";
            if (seedText != null)
                seed =
                        Integer.parseInt(seedText);

            parmTranslated = "insert start record";
            if (istartText != null)
                istart =
                        Integer.parseInt(istartText);

            parmTranslated = "insert end record";
            if (iendText != null)
                iend =
                        Integer.parseInt(iendText);

            parmTranslated = "update start record";
            if (ustartText != null)
                ustart =
                        Integer.parseInt(ustartText);

            parmTranslated = "update end record";
            if (uendText != null)
                uend =
                        Integer.parseInt(uendText);

            parmTranslated = "delete start record";
            if (dstartText != null)
                dstart = Integer.parseInt(dstartText);

            parmTranslated = "delete end record";
            if (dendText != null)
                dend =
                        Integer.parseInt(dendText);

            parmTranslated = "set id";
            if (setidText != null)
                setid =
                        Long.parseLong(setidText);

            parmTranslated = "group id";
            if (groupidText != null)
                groupid =
                        Long.parseLong(groupidText);

        } catch (NumberFormatException e) {
            // A bad number ends this thread before it connects, after leaving the sync point
            // joined in the constructor.
            System.out.println("Thread " + threadID + " unable to translate " +
                               parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            syncPoint[0].leave();
            return;
        }

        // A missing TIL is made empty, so it takes the empty-string branch below and keeps READ
        // UNCOMMITTED; any other unrecognised code ends the thread.
        if (til == null) til = "";
        // Codes match case-insensitively, so rc and RC both select READ COMMITTED.
        if (til.equalsIgnoreCase("RU")) {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        } else if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        } else {
            if (til.equals("")) {
                System.out.println(
                        "Transaction isolation level not specified - using READ UNCOMMITTED");
                logMessage(
                        "Transaction isolation level not specified - using READ UNCOMMITTED");
            } else {
                System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
                                   "specified: " + til);
                logMessage("Invalid transaction isolation level specified: " + til);
                syncPoint[0].leave();
                return;
            }

        }


        // Empty connection values and a missing driver or url are gathered into one message, so a
        // single run reports every missing item at once.
        if (username.equals("") ||
            dbname.equals("") ||
            hostname.equals("") ||
            service.equals("") ||
            driverClass == null ||
            url == null) {
            String errorString = "sqlencryptverify1 - missing parameters:";
            if (username.equals("")) {
                errorString = errorString + " username";
            }
            if (dbname.equals("")) {
                errorString = errorString + " dbname";
            }
            if (hostname.equals("")) {
                errorString = errorString + " hostname";
            }
            if (service.equals("")) {
                errorString = errorString + " service";
            }
            if (driverClass == null) {
                errorString = errorString + " driver";
            }
            if (url == null) {
                errorString = errorString + " url";
            }
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint[0].leave();
            return;
        }
        else if (len <= 0) {
            logMessage("String length not specified - assuming default bytes " + defaultLen);
            len = defaultLen;
        }

        // The tenant name also decides how the data source user is formed below and is put into
        // the prefixes that doSetTypes builds.
        if (tnname == null) {
            tnname = "Default";
        }

        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);
        logMessage("fields: " +
                   fields);
        logMessage(
                "field types: " +
                types);
        logMessage("search field: " +
                   sfield);
        logMessage("search type: " +
                   stype);
        logMessage("seed: " +
                   Integer.toString(seed));
        logMessage(
                "start rec for insert: " +
                Integer.toString(istart));
        logMessage("end rec for insert: " +
                   Integer.toString(iend));
        logMessage(
                "start rec for update: " +
                Integer.toString(ustart));
        logMessage("end rec for update: " +
                   Integer.toString(uend));
        logMessage(
                "start rec for delete: " +
                Integer.toString(dstart));
        logMessage("end rec for delete: " +
                   Integer.toString(dend));
        logMessage("String length: " + len);
        logMessage("Tenant name: " + tnname);
        logMessage("Group id: " + Long.toString(groupid));
        logMessage("Set id: " + Long.toString(setid));

        // Driver name passed to JTAHelper for binding and for the spy settings only.
        String jdbcdriver = "progress";

        try {
            // Only one thread at a time may check and bind, so the first thread to succeed binds
            // with its own tenant and credentials, and every later thread uses that binding.
            synchronized (syncObj) {
                if (bindingDone == false) {
                    try {
                        helper = new JTAHelper();
                        logMessage("Binding datasource");
                        if (tnname.equalsIgnoreCase("Default")) {
                            helper.bindDataSource(jdbcdriver, dbname, hostname, service,
                                                username, password);
                        } else {
                            // A non-default tenant logs in as the user name joined to the tenant
                            // with @, e.g. u1@T1.
                            helper.bindDataSource(jdbcdriver, dbname, hostname, service,
                                                username + "@" + tnname, password);
                        }
                        // Also sets spy attributes on this data source, with xaspy.log as the file
                        // name.
                        helper.setDataSourceSpyAttributes(jdbcdriver, dbname, "xaspy.log",
                                                        true, true);
                        logMessage("Bound datasource");
                        bindingDone = true;

                    } catch (NamingException ne) {
                        logMessage("Naming exception binding DataSource");
                        System.out.println(
                                "Naming exception binding DataSource");
                        // Each bind failure leaves the sync point and returns from inside the
                        // synchronized block, which releases syncObj; bindingDone stays false, so
                        // the next thread tries to bind again.
                        syncPoint[0].leave();
                        return;
                    } catch (NumberFormatException nfe) {
                        logMessage(
                                "Invalid numeric value supplied to DataSource");
                        System.out.println(
                                "Invalid numeric value supplied to DataSource");
                        syncPoint[0].leave();
                        return;
                    } catch (IllegalArgumentException iae) {
                        logMessage(
                                "Illegal argument supplied to DataSource");
                        System.out.println("Illegal argument supplied to DataSource");
                        syncPoint[0].leave();
                        return;
                    }

                }

            }

            // Connect to the database
            xaCon = helper.getXAConnection(dbname);
            // Each phase string names the step now running so the shared catch blocks can report
            // where a failure happened.
            phase = "creating  connection from xa connection";
            con = xaCon.getConnection();

            logMessage("IS CONNECTED using xa connection");

            // Turn off PROGRESS auto commit
            phase = "set connection attributes";
            con.setTransactionIsolation(isolationLevel);
            // With auto-commit off, every statement below stays in the transaction that the XA
            // branch controls.
            con.setAutoCommit(false);

            phase = "creating xa resource";
            xaRes = xaCon.getXAResource();

            phase = "get xid";
            // threadID must be numeric after trimming, e.g. " 3" parses to 3; it gives each thread
            // its own xid, and a non-numeric id lands in the generic catch.
            xid = helper.getXid(Integer.parseInt(threadID.trim()), dbname);

            // Reads back the level the driver reports after the set call, so the log shows which
            // level is actually in force.
            int currentTIL = con.getTransactionIsolation();
            switch (currentTIL) {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                logMessage(
                        "Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                logMessage(
                        "Transaction isolation set to TRANSACTION_READ_COMMITTED");
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                logMessage(
                        "Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                logMessage(
                        "Transaction isolation set to TRANSACTION_SERIALIZABLE");
                break;
            default:
                logMessage("Transaction isolation set to nothing");
                break;
            }

            phase = "start resource";
            // TMNOFLAGS starts a new branch for this xid, so the setup and data statements that
            // follow all run inside it.
            xaRes.start(xid, XAResource.TMNOFLAGS);

            logMessage("Sync here after connecting, before executing any statement");

            ///////////////////////////////
            syncPoint[0].rendezvous();
            /////////////////////////////////

            // Run the statements from the SQL file

            BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));

            // Trimmed lines are joined with single spaces until one ends in a semicolon, e.g. the
            // lines create table t and (a int); run as create table t (a int). Text after the last
            // semicolon-ended line is never run.
            while ((str = in.readLine()) !=
                   null) {
                subText = str.trim();

                //Read through until we reach the ; that indicates the end of
                // the statement
                if (subText.endsWith(";") ==
                    false) //'';' not at end of this line
                {
                    stmtText = stmtText +
                               subText + " ";
                    continue;
                }
                else
                {
                    // Only the trailing semicolon is cut, since the line is known to end with one.
                    subText = subText.substring(0, subText.lastIndexOf(";"));
                    stmtText = stmtText + subText;
                    stmtText = stmtText.trim();
                    logMessage(stmtText);

                    phase = "create prepared statement";
                    pst = con.prepareStatement(stmtText);

                    phase = "execute statement";
                    // Only the all-lower, capitalised and all-upper select prefixes go to
                    // executeQuery, whose rows are read and discarded; any other statement, a
                    // mixed-case one included, goes to executeUpdate.
                    if (stmtText.startsWith("select", 0) || stmtText.startsWith("Select", 0) || stmtText.startsWith("SELECT", 0)) {
                        ResultSet rs = pst.executeQuery();
                        while(rs.next()) {
                            //read through the resultset
                        }
                        rs.close();
                        rs = null;
                    }
                    else {
                        pst.executeUpdate();
                    }
                    // Cleared so the next statement starts empty; pst is closed before the next
                    // prepare reuses the variable.
                    stmtText = "";
                    pst.close();
                }
            }

            // Setup classes for generating random data and values to
            // key-kind-of fields
            randGen = new RandomGenerator(seed);

            // An alphabet argument replaces the generator's character set; without it,
            // RandomGenerator keeps its own.
            if (alphabet != null) {
                randGen.setAlphabet(alphabet);
            }

            // Seeded with the same value as randGen.
            randGenLob = new RandomLob(seed);

            // Build the insert, update and delete statements from the
            // field list, to be used by doInsert, doUpdate and doDelete

            StringTokenizer fieldTokens;
            String t;
            int fcount = 0;

            // 1st the fields for the insert
            fieldTokens = new StringTokenizer(fields);
            fcount = 0;
            // Adds one placeholder per comma-separated field, e.g. fields a,b,c give insert into
            // mtsql1 tenant "Default" (a,b,c) values (?,?,?); the field text is copied unchanged
            // into the column list.
            iText = "insert into mtsql1 tenant \"Default\" (" + fields +
                    ") values (";
            while (fieldTokens.hasMoreTokens()) {
                fcount++;
                // skip the , in the field list
                t = fieldTokens.nextToken(",");
                if (fcount ==
                    1)
                    iText = iText + "?";
                else
                    iText = iText + ",?";
            }
            iText = iText + ")";
            fieldTokens =
                    null;


            // 2nd the fields for the update
            fieldTokens =
                    new StringTokenizer(fields);
            fcount = 0;
            // Each field becomes name = ?, and the search field adds one more placeholder, e.g.
            // a,b with sfield a gives update mtsql1 set a = ?, b = ? where a =? plus the Default
            // tenant test. The update type list therefore needs one more token than fields.
            uText =
                    "update mtsql1 set ";
            while (fieldTokens.hasMoreTokens()) {
                fcount++;
                t = fieldTokens.nextToken(",");
                if (fcount == 1)
                    uText = uText + t + " = ?";
                else
                    uText = uText + ", " + t + " = ?";
            }
            uText =
                    uText + " where " +
                    sfield + " =?" +
                    " and tenantName_tbl(mtsql1) = 'Default'";


            // 3rd delete statement (delete using the search field)
            dText =
                    "delete from mtsql1 where " +
                    sfield + " = ? and tenantName_tbl(mtsql1) = 'Default'";

            // All three statements are prepared before any insert runs, so a bad field list or
            // search field fails here, before any data work.
            logMessage(iText);
            phase = "creating prepare insert statement";
            ipst = con.prepareStatement(iText);

            logMessage(uText);
            phase =
                    "creating prepare update statement";
            upst = con.prepareStatement(uText);

            logMessage(dText);
            phase = "creating prepare delete statement";
            dpst = con.prepareStatement(dText);

            // The passes run in a fixed order, insert, then update, then delete, each over its own
            // range and all within the one XA branch.
            doInsert(con, ipst, istart, iend, randGen, randGenLob, len, types, setid, groupid, tnname);

            // Appends the search type for the update pass only, matching its extra where-clause
            // placeholder, e.g. types i,cf with stype i become i,cf,i.
            types = types + "," + stype;
            doUpdate(con, upst, ustart, uend, randGen, randGenLob, len, types, setid, groupid, tnname);

            doDelete(con, dpst, dstart, dend);

            // afterprepare ends the branch with TMSUCCESS and then prepares it, while afterend
            // only ends it. Any other value leaves the branch open, and no commit or rollback is
            // issued in this method in any case.
            if (disconopt.equalsIgnoreCase("afterprepare")) {
                phase =
                        "End XA resource";
                logMessage(
                        "End resource transaction");
                xaRes.end(xid, XAResource.TMSUCCESS);

                phase =
                        "Preapre XA resource";
                logMessage("Prepare resource");
                xaRes.prepare(xid);
            } else if (disconopt.equalsIgnoreCase("afterend")) {
                phase =
                        "End XA resource";
                logMessage(
                        "End resource transaction");
                xaRes.end(xid, XAResource.TMSUCCESS);
            }

            logMessage("Sync here for other client (if have) continue");

            /////////////////////////////////////////////
            syncPoint[0].rendezvous();
            //////////////////////////////////////////////


            logMessage("Sync point before disconnecting");

            //////////////////////////////////
            syncPoint[0].rendezvous();
            /////////////////////////////////



        } catch (SQLException ex) {
            // A failure anywhere from binding onward jumps here, skipping any rendezvous calls not
            // yet made, and then the close step below still runs.
            System.out.println("Thread " + threadID + " failed while " + phase +
                               " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " +
                       phase);
            logMessage("SQLState: " +
                       ex.getSQLState());
            logMessage("Message:  " +
                       ex.getMessage());
            logMessage("Error Code:   " +
                       ex.getErrorCode());
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage(
                    "Unexpected exception received");
            e.printStackTrace();
        }

        try {
            // Closes the three data statements, then the connection taken from the XA connection,
            // each step named in phase for the error report.
            logMessage("Close statement and connection");
            phase =
                    "Close the statements ipst, upst, dpst";
            ipst.close();
            upst.close();
            dpst.close();

            phase = "Close the connection";
            con.close();

        } catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase +
                               " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " +
                       phase);
            logMessage("SQLState: " +
                       ex.getSQLState());
            logMessage("Message:  " +
                       ex.getMessage());
            logMessage("Error Code:   " +
                       ex.getErrorCode());
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage(
                    "Unexpected exception received");
            e.printStackTrace();
        }


        logMessage("disconnect");

        // Leaves the sync point joined in the constructor before the data source is unbound.
        syncPoint[0].leave();

        logMessage("remove data source");

        // Only the first thread to get here unbinds; later ones see unbindingDone and skip. A
        // naming failure leaves the flag false, so the next thread to arrive tries the unbind
        // again.
        synchronized (syncObj) {
            if (unbindingDone == false) {
                try {
                    logMessage("Unbind datasource");
                    helper.unbindSources(dbname);

                    unbindingDone = true;
                } catch (NamingException ne) {
                    logMessage("Naming exception unbind DataSource");
                    return;
                }
            }
        }


    }
}
