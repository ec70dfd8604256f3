/*
 * Runs one of two database clients that insert generated rows into a table, while client 2 also
 * applies the SQL in change2a.sql and change2b.sql partway through. run reads settings from
 * argList, opens a connection with autocommit off and builds a parameterised insert. It then hands
 * off to doInsert, which fills the parameters through doSetTypes and loops until a file named
 * endflagfile exists or an exception stops it. The thread IDs "1" and "2" pick the roles, and
 * their calls on the static syncPoint are ordered so that each of client 1's five rendezvous calls
 * lines up with one of client 2's. Each instance joins syncPoint in its constructor, and every
 * exit path of run leaves it once.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

/** Jcryptcrash4 runs two clients that insert into a table while client 2
 *  encrypts it, synchronised through a shared rendezvous point.
 */

public class Jcryptcrash4 extends ThreadParent
{
    /**
     * Static, so every instance in the JVM shares this one point. With twoclientinst set to yes or
     * no, client 1 and client 2 each make five rendezvous calls, and the calls are written so that
     * they pair up in order.
     */
    static Rendezvous syncPoint = new Rendezvous();

    /**
     * Joining at construction registers this instance before run starts; each way out of run calls
     * leave to undo it.
     */
    public Jcryptcrash4()
    {
        syncPoint.join();

    }

    /**
     * Builds len characters, each picked from the 62 letters and digits by a new Random made on
     * every call, so the result does not follow the run's seed; a len of zero or less returns the
     * empty string.
     */
    public String localRandomString(int len)
    {
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";

        Random randomGen = new Random();

        for(int i = 0; i < len; i++)
        {
            // nextInt(62) yields 0 to 61, always a valid index into randomChars.
            int stridx = randomGen.nextInt(randomChars.length());

            returnVal = returnVal + randomChars.charAt(stridx);
        }

        return returnVal;
    }

    /**
     * Binds each code in vtypes to parameter i+1, so vtypes must hold one code per field in the
     * order of the insert's column list. Scalar codes bind one generated value, "i" binds recid
     * itself, "c" binds a label from task and recid, "cf" and "cv" use len, and codes that start
     * with "A" and end in a count parse that count. An unknown code is only logged.
     */
    public void doSetTypes(PreparedStatement pst,
                           Vector vtypes,
                           RandomGenerator randGen,
                           int recid,
                           int len,
                           String task)
        throws SQLException
    {
        // for loop for param types parsing
        for (int i = 0; i< vtypes.size(); i++)
        {
            // Exact-match codes are tested first; the two-letter prefix tests further down are
            // reached only by codes that none of these equal, and those tests need codes of at
            // least two characters.
            if(((String)vtypes.get(i)).equals("i"))
            {
                // The value comes from the caller's counter, so one client's rows get 1, 2, 3 and
                // so on.
                pst.setInt(i+1,recid);
            }
            else if (((String)vtypes.get(i)).equals("iv"))
            {
                pst.setInt(i+1,randGen.getInteger());
            }
            else if (((String)vtypes.get(i)).equals("l"))
            {
                pst.setLong(i+1,randGen.getBigint());
            }
            else if (((String)vtypes.get(i)).equals("c"))
            {
                // doInsert always passes "insert", so recid 7 binds "Insert Rec 7" here; the other
                // two labels need other task values.
                if(task.equalsIgnoreCase("insert"))
                {
                    pst.setString(i+1,"Insert Rec "+Integer.toString(recid));
                }
                else if(task.equalsIgnoreCase("update"))
                {
                    pst.setString(i+1,"Update Rec "+Integer.toString(recid));
                }
                else
                {
                    pst.setString(i+1,"XXXXXXXXXX "+Integer.toString(recid));
                }
            }
            else if (((String)vtypes.get(i)).equals("cf"))
            {
                pst.setString(i+1,randGen.getFixedString(len,false,5));
            }
            else if (((String)vtypes.get(i)).equals("cv"))
            {
                pst.setString(i+1,randGen.getVariableString(len,false,5));
            }
            else if (((String)vtypes.get(i)).equals("d"))
            {
                pst.setBigDecimal(i+1,randGen.getBigDecimal(5));
            }
            else if (((String)vtypes.get(i)).equals("B"))
            {
                pst.setBoolean(i+1,randGen.getBoolean());
            }
            else if (((String)vtypes.get(i)).equals("D"))
            {
                pst.setDate(i+1,randGen.getDate());
            }
            else if (((String)vtypes.get(i)).equals("T"))
            {
                pst.setTime(i+1,randGen.getTime());
            }
            else if (((String)vtypes.get(i)).equals("DT"))
            {
                pst.setTimestamp(i+1,randGen.getTimestamp());
            }
            else if (((String)vtypes.get(i)).equals("DTTZ"))
            {
                // The timestamp with time zone is bound as a string, not through setTimestamp.
                pst.setString(i+1,randGen.getTimestampTZ());
            }
            else if (((String)vtypes.get(i)).equals("b"))
            {
                // Always the same six bytes, the default-charset encoding of "ABCDEF", whatever
                // the seed or recid.
                String paramBytes = "ABCDEF";
                byte[] parambData = new byte[paramBytes.length()];
                parambData = paramBytes.getBytes();
                pst.setBytes(i+1,parambData);
            }

            else if (((String)vtypes.get(i)).equals("bl"))
            {
                // The stream name includes the trimmed thread ID, so each client asks for its own
                // name, and the driver is given the same 25000 length that was requested from the
                // generator.
                pst.setBinaryStream(i+1,randGen.getBlob("testblob"+threadID.trim(),25000),25000);
            }

            else if (((String)vtypes.get(i)).equals("cl"))
            {
                pst.setAsciiStream( i+1,randGen.getClob("testclob"+threadID.trim(),25000),25000);
            }
            else if (((String)vtypes.get(i)).substring(0,2).equals("Ac"))
            {
                // The count is the text after the two-letter prefix: "Ac4" gives nelem 4, passed
                // as the last argument.
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                String fixstr = randGen.getFixedString(len,true,0,nelem);
                pst.setString(i+1,fixstr);
            }
            else if (((String)vtypes.get(i)).substring(0,2).equals("Ai"))
            {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i+1,randGen.getInteger(nelem));
            }
            else if (((String)vtypes.get(i)).substring(0,2).equals("Al"))
            {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i+1,randGen.getBigint(nelem));
            }
            else if (((String)vtypes.get(i)).substring(0,2).equals("AB"))
            {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i+1,randGen.getBoolean(nelem));
            }
            else if (((String)vtypes.get(i)).substring(0,2).equals("Ad"))
            {
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i+1,randGen.getBigDecimal(nelem,2));
            }
            else if (((String)vtypes.get(i)).substring(0,2).equals("AD") && !((String)vtypes.get(i)).startsWith("ADT"))
            {
                // The extra test keeps "ADT" codes out: without it "ADT3" would match "AD" and
                // reach parseInt("T3"), which throws.
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i+1,randGen.getDate(nelem));
            }
            else if (((String)vtypes.get(i)).substring(0,2).equals("AT"))
            {
                // "AT5" gives nelem 5.
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
                pst.setString(i+1,randGen.getTime(nelem));
            }
            else if (((String)vtypes.get(i)).startsWith("ADT") && !((String)vtypes.get(i)).startsWith("ADTTZ"))
            {
                // Three-letter prefix, so "ADT3" parses substring(3), giving 3; "ADTTZ" codes are
                // excluded so they fall through to the next branch instead of parsing "TZ..."
                // here.
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(3));
                pst.setString(i+1,randGen.getTimestamp(nelem));
            }
            else if (((String)vtypes.get(i)).startsWith("ADTTZ"))
            {
                // Five-letter prefix: "ADTTZ2" gives nelem 2.
                int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(5));
                pst.setString(i+1,randGen.getTimestampTZ(nelem));
            }

            else
            {
                // Only logged; doInsert still calls executeUpdate, and this call has bound nothing
                // to that parameter.
                logMessage("Not implemented type!");
            }

        }
    }

    /** run each semicolon-terminated statement of the given SQL file;
     *  "default" selects change<threadID>.sql
    */
    public void doSchemaChange (Connection con, String ASQLFILE)
    {
        PreparedStatement subpst = null;
        String subphase = "";
        String SQLStmt = "";
        // For thread "2" the default name is change2.sql. It is resolved against the working
        // directory, as the named files are.
        String BSQLFILE = "change"+threadID.trim()+".sql";
        String SQLFILE = "";
        String str = "";
        String subSQL = "";
        BufferedReader in = null;


        try {
            // Any value other than "default" is used as given as a file path.
            if (ASQLFILE.equals("default"))
            {
                SQLFILE = BSQLFILE;
            }
            else
            {
                SQLFILE = ASQLFILE;
            }

            in = new BufferedReader(new FileReader(SQLFILE));

            // A statement may span lines. Each trimmed line that does not end in ";" is appended
            // with a trailing space, so the lines "a b" and "c;" run as "a b c". Text after the
            // file's last ";" never runs.
            while ((str = in.readLine()) != null )
            {
                // trim the string we got from schema command
                subSQL = str.trim();
                if (!subSQL.endsWith(";")){
                    SQLStmt = SQLStmt + subSQL + " ";
                    continue;
                }

                // Cuts at the last ";" on the line, so a line "x; y;" becomes the single statement
                // "x; y".
                subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
                SQLStmt = SQLStmt + subSQL;
                logMessage(SQLStmt);

                // Each statement gets its own PreparedStatement, which is closed once it has run.
                // Nothing is committed here; doInsert commits right after change2a.sql but not
                // straight after change2b.sql.
                subpst = con.prepareStatement(SQLStmt);
                subphase = "executeUpdate";
                subpst.executeUpdate();
                subpst.close();
                // Reset so the next statement starts from empty text.
                SQLStmt = "";

            }
            in.close();

        } catch (SQLException ex) {
            // The error is logged and swallowed, which ends the file at the failing statement. The
            // caller is not told and goes on with its rendezvous sequence.
            logMessage("Got SQLException in doSchemaChange");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            System.out.println("Got SQLException in doSchemaChange: "+ex.getMessage());
            System.out.println(ex.getErrorCode());

        } catch (Exception e) {
            // A missing file ends up here with subphase still empty, as does any failure before
            // the first statement reaches executeUpdate.
            logMessage("doSchemaChange, Unexpected exception when"+subphase);
            System.out.println("doSchemaChange, Unexpected exception when"+subphase);
            e.printStackTrace();
        }
    }




    /**
     * Inserts rows with recid 1, 2, 3 and so on, checking for endflagfile in the working directory
     * only before each row, and stops at the first exception. The commit or rollback choice is
     * made per row from transize. Threads "1" and "2" also run their hand-over steps on their
     * first rows.
     */
    public void doInsert(Connection con, PreparedStatement pst, boolean commitFlag,
                         int transize, RandomGenerator randGen, int len,
                         String typesText, String twoclientinst)
    {
        String subphase = "";
        int serrorcode = 0;
        boolean stopflag = false;
        Vector vtypes = new Vector();
        String token = "";
        StringTokenizer typeTokens = null;
        File fexist = new File("endflagfile");

        // parse type
        typeTokens = new StringTokenizer(typesText);
        // The tokenizer starts with whitespace delimiters, but nextToken(",") switches it to
        // commas, so tokens keep spaces. "i,cv" gives "i" and "cv", while "i, cv" gives " cv",
        // which matches no code in doSetTypes.
        while(typeTokens.hasMoreTokens())
        {
            token = typeTokens.nextToken(",");
            vtypes.add(token);
        }
        int recid = 1;
        while (!fexist.exists() && !stopflag)
        {
            try
            {
                subphase = "Set type";
                doSetTypes(pst, vtypes, randGen, recid, len, "insert");

                subphase="insert record "+Integer.toString(recid);
                // Runs before any hand-over, so each client's record 1 is inserted, uncommitted,
                // before it meets the other client.
                pst.executeUpdate();


                // client 1 hands over to client 2 after each of its first two inserts
                if(threadID.trim().equals("1") && (recid == 1 || recid == 2))
                {
                    // Client 1 calls rendezvous twice after each of records 1 and 2. After record
                    // 1 the calls meet client 2's wait in run and then client 2's call after
                    // committing change2a.sql. After record 2 they meet client 2's calls just
                    // before and just after change2b.sql.
                    logMessage("Client 1 done inserting 1 record, now client 2 proceed ");
                    syncPoint.rendezvous();

                    logMessage("Client 1 waits here till client 2 signals to continue");
                    syncPoint.rendezvous();

                    logMessage("Client 1 continues to insert");
                    // Commits records 1 and 2 whatever commitFlag says, so these two rows stay
                    // even in rollback mode; the transize step below then has none of them left to
                    // undo.
                    con.commit();

                }

                if(threadID.trim().equals("2") && recid == 1)
                {
                    // Runs once, after client 2's uncommitted record 1, so the commit after
                    // change2a.sql also commits that record.
                    logMessage("Client 2 done inserting 1 record (but not commit), now encrypt the table");
                    doSchemaChange(con, "change2a.sql");

                    con.commit();
                    logMessage("Client 2 done commiting the 1st set of encryption. Let client 1 insert one more record");
                    // Meets client 1's second call after its record 1, freeing it to commit that
                    // record and insert record 2.
                    syncPoint.rendezvous();

                    logMessage("Client 2 waits here until the client 1 insert one more record");
                    // Meets client 1's first call after record 2, so change2b.sql runs only once
                    // client 1 has inserted, but not yet committed, record 2.
                    syncPoint.rendezvous();

                    doSchemaChange(con, "change2b.sql");
                    logMessage("Client 2 done encrypting the 2nd set of encryption (but not commit), signal for client 1 to continue");
                    // Meets client 1's second call after record 2, leaving change2b.sql
                    // uncommitted while client 1 commits and carries on.
                    syncPoint.rendezvous();

                    // With "no", client 2 blocks here until client 1 makes its final call in run
                    // after its loop ends, so only client 1 inserts meanwhile. With "yes" both go
                    // on inserting, and client 2 meets that final call in run instead.
                    if (twoclientinst.equalsIgnoreCase("no"))
                    {
                        logMessage("Client 2 pauses here, just let client 1 continue");
                        syncPoint.rendezvous();
                    }

                    logMessage("Client 2 continues to insert but never commit or rollback");

                }


                // transize is nonzero here: a missing or 0 transize was made 1 in run.
                if(recid%transize == 0)
                {
                    // With transize 3 the commit or rollback happens after records 3, 6 and 9 and
                    // covers every row since the previous one; rows after the last multiple are
                    // still pending when the loop ends. This also applies to client 2, so with
                    // commitFlag set its pending rows and change2b.sql are committed at the next
                    // multiple.
                    if(commitFlag)
                    {
                        subphase="Commit the work";
                        con.commit();
                        logMessage("commit inserting record at: "+Integer.toString(recid));
                    }
                    else
                    {
                        subphase="Rollback the work";
                        con.rollback();
                        logMessage("rollback inserting record at: "+Integer.toString(recid));
                    }
                }

                // Progress log for client 2 only, every tenth record.
                if(threadID.trim().equals("2") && recid%10 == 0)     
                {
                    logMessage("inserting (but not commit) record "+Integer.toString(recid));
                }  

                // increment ID for next prog
                recid++;

            }
            catch (SQLException ex)
            {
                // Any SQL error ends the loop after this row without advancing recid.
                serrorcode = ex.getErrorCode();

                logMessage("SQL Exception received while " + subphase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + serrorcode);
                stopflag = true;
            }
            catch (Exception e)
            {
                // Any other failure also ends the loop, for example parseInt rejecting the count
                // in an "A" type code.
                logMessage("Unexpected exception when"+subphase);
                stopflag = true;
            }
        }
        // Logged whether the loop ended through the flag file or through an error.
        logMessage("Found end signal");
    }

    /** run one client thread inserting into a table.
     */
    @Override
    public void run()
    {
        String username = null;
        String password = null;
        String hostname = null;
        String service  = null;
        String dbname   = null;

        String driverClass = null;
        String url = null;
        String table = null;
        String seedText = null;
        String fields = null;
        String types = null;
        String til = null;
        String trantype = null;
        String transizeText = null;
        String lenText = null;
        String twoclientinst = null;
        RandomGenerator randGen = null;

        Connection con = null;
        PreparedStatement pst = null;

        // Stays read uncommitted when TIL is absent or empty.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int len = 0;
        final int defaultLen = 20;
        int seed = 0;
        int transize = 0;

        boolean commitFlag = false;

        String stmtText = "";
        String phase = "";

        String parmTranslated = "";

        // get the argument hashtable
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname   = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service  = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        table = (String) argList.get("table");
        seedText = (String) argList.get("seed");
        lenText = (String) argList.get("len");
        fields = (String) argList.get("fields");
        types = (String) argList.get("types");
        til = (String) argList.get("TIL");
        trantype = (String) argList.get("trantype");
        transizeText = (String) argList.get("transize");
        // All values are strings from argList. The numeric ones are parsed next, and the four "$"
        // settings are compared with "" further down rather than checked for null.
        twoclientinst = (String) argList.get("twoclientinst");

        try
        {
            // parmTranslated records which value is being parsed so the message can name it; len
            // "abc" reports "unable to translate len value".
            parmTranslated = "len";

            if (lenText != null)
            {
                len = Integer.parseInt(lenText);
            }

            parmTranslated = "seed";

            if (seedText != null)
            {
                seed = Integer.parseInt(seedText);
            }

            parmTranslated = "transize";

            if (transizeText != null)
            {
                transize = Integer.parseInt(transizeText);
            }

        }
        catch (NumberFormatException e)
        {
            System.out.println("Thread " + threadID +
                " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            // Each early return leaves the sync point first, matching the constructor's join.
            syncPoint.leave();
            return;
        }

        // A missing trantype or til counts as not specified. Any value other than "commit" or
        // "rollback" falls back to commit.
        if (trantype == null)
        {
            trantype = "";
        }
        if (til == null)
        {
            til = "";
        }
        // The match ignores case, so "COMMIT" and "Rollback" also count.
        if (trantype.equalsIgnoreCase("commit"))
        {
            commitFlag = true;
        }
        else if (trantype.equalsIgnoreCase("rollback"))
        {
            commitFlag = false;
        }
        else
        {
            logMessage("No tran type specified, assume commit");
            commitFlag = true;
        }

        // The four codes map to the JDBC levels; an empty value keeps read uncommitted, and any
        // other value ends the thread.
        if (til.equalsIgnoreCase("RU"))
        {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if (til.equalsIgnoreCase("RC"))
        {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if (til.equalsIgnoreCase("RR"))
        {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        }
        else if (til.equalsIgnoreCase("S"))
        {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }
        else if (!til.equals(""))
        {
            System.out.println("Thread " + threadID +
                "Invalid transaction isolation level " +
                "specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            syncPoint.leave();
            return;
        }
        else
        {
            System.out.println("Transaction isolation level not specified - " +
                "using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - " +
                "using READ UNCOMMITTED");
        }

        // driverClass, url and table are checked for null and the four connection settings for
        // emptiness; fields and types are not checked here.
        if (!username.equals("") && !dbname.equals("") && !hostname.equals("") &&
            !service.equals("") && (driverClass != null) &&
            (url != null) && (table != null))
        {
            // A missing or zero len becomes 20; a negative len is kept.
            if (len == 0)
            {
                logMessage("String length not specified - assuming default bytes " + defaultLen);
                len = defaultLen;
            }

            // Making transize 1 keeps doInsert's modulo from dividing by zero. A negative value is
            // kept, and since Java gives 3 % -3 == 0, commits then fall at multiples of its
            // absolute value.
            if (transize == 0)
            {
                logMessage("Transaction size not specified - assuming default 1");
                transize = 1;
            }

            // Only a missing value gets the default. Any value other than "yes" or "no" makes
            // client 2 skip both its pause in doInsert and its final call here, so it makes one
            // fewer rendezvous call than client 1.
            if (twoclientinst == null)
            {
                logMessage("twoclientinsert not set - assuming yes");
                twoclientinst = "yes";
            }

            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);
            logMessage("Primary table: " + table);
            logMessage("table: " + table);
            logMessage("fields: " + fields);
            logMessage("field types: " + types);
            logMessage("seed: " + Integer.toString(seed));
            logMessage("String length: " + len);
            logMessage("Commit: " + commitFlag);
            logMessage("twoclientinst: " + twoclientinst);

            try
            {
                // load the driver class
                Class.forName(driverClass);

                // connect to the database
                phase = "creating connection";
                con = DriverManager.getConnection(url, username, password);
                logMessage("IS CONNECTED");

                // Set Transaction isolation level
                con.setTransactionIsolation(isolationLevel);
                // always turn off AutoCommit
                con.setAutoCommit(false);

                // Find out what transaction isolation was set to
                int currentTIL = con.getTransactionIsolation();

                // Logs the level read back from the connection, not the level that was requested.
                switch (currentTIL)
                {
                    case Connection.TRANSACTION_READ_UNCOMMITTED:
                        logMessage("Transaction isolation set to " +
                            "TRANSACTION_READ_UNCOMMITTED");
                        break;
                    case Connection.TRANSACTION_READ_COMMITTED:
                        logMessage("Transaction isolation set to " +
                            "TRANSACTION_READ_COMMITTED");
                        break;
                    case Connection.TRANSACTION_REPEATABLE_READ:
                        logMessage("Transaction isolation set to " +
                            "TRANSACTION_REPEATABLE_READ");
                        break;
                    case Connection.TRANSACTION_SERIALIZABLE:
                        logMessage("Transaction isolation set to " +
                            "TRANSACTION_SERIALIZABLE");
                        break;
                    default:
                        logMessage("Transaction isolation set to nothing");
                        break;
                } // end switch

                // client 2 waits until client 1 has inserted its first record
                if(threadID.trim().equals("2"))
                {
                    logMessage("Client 2 connected, but wait here");
                    // Client 2's first call, met by client 1 right after it inserts record 1, so
                    // client 2 builds its statement and starts inserting only after that.
                    syncPoint.rendezvous();
                }

                logMessage("Proceeds to do the insert");                

                if(threadID.trim().equals("2"))
                {
                    logMessage("and encrypt the table");
                }

                // init the randomgenerator
                randGen = new RandomGenerator(seed);

                // Adds one "?" per comma-separated field: table T with fields "a,b,c" gives
                // "insert into T (a,b,c) values (?,?,?)".
                StringTokenizer fieldTokens = new StringTokenizer(fields);
                int fcount = 0;
                stmtText = "insert into "+table+" ("+fields+") values (";
                while (fieldTokens.hasMoreTokens())
                {
                    fcount++;
                    fieldTokens.nextToken(",");
                    if(fcount == 1)
                    {
                        stmtText = stmtText + "?";
                    }
                    else
                    {
                        stmtText = stmtText + ",?";
                    }
                }
                stmtText = stmtText+")";
                logMessage(stmtText);
                phase = "creating prepare statement";
                pst = con.prepareStatement(stmtText);

                // Returns only when doInsert finds endflagfile or stops on an exception, which it
                // catches itself.
                doInsert(con, pst, commitFlag, transize, randGen, len, types, twoclientinst);

                logMessage("Stop inserting");
            }
            catch (SQLException ex)
            {
                // If an error occurs, print a message and ignore the error
                System.out.println("Thread " + threadID + " failed while " +
                    phase + " - message: " +
                    ex.getMessage());

                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            }
            catch (ClassNotFoundException fex)
            {
                // driver class not found: report it
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            }
            catch (Exception e)
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }

            // Runs even after a failure above, because both objects are null-checked; the
            // statement is closed before its connection.
            try
            { 
                phase = "Close the statement";
                logMessage("Close the statement");
                if (pst != null)
                {
                    pst.close();
                }

                phase = "Close the connection";
                logMessage("Close the connection");
                if (con != null)
                {
                    con.close();
                }
            }
            catch (SQLException ex)
            {
                // If an error occurs, print a message and ignore the error
                System.out.println("Thread " + threadID + " failed while " +
                    phase + " - message: " +
                    ex.getMessage());

                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            }
            catch (Exception e)
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }

            logMessage("disconnect");

            // wait at the sync point once more before leaving
            if(threadID.trim().equals("1") )
            {
                // Client 1's fifth and last call. Client 2 meets it either at its pause in
                // doInsert ("no") or at the call just below ("yes").
                syncPoint.rendezvous();
            } 


            // Client 2 makes this call only when it did not pause in doInsert, keeping the two
            // clients' totals equal.
            if(twoclientinst.equalsIgnoreCase("yes") && threadID.trim().equals("2") )
            {
                syncPoint.rendezvous();
            }

            // Leave the thread group since done with insert
            syncPoint.leave();

        }
        else 
        {
            // Lists each missing setting in turn: an empty dbname and no url give
            // "sqlencryptverify1 - missing parameters: dbname url".
            String errorString = "sqlencryptverify1 - missing parameters:";

            if (username.equals(""))
                errorString += " username";
            if (dbname.equals(""))
                errorString += " dbname";
            if (hostname.equals(""))
                errorString += " hostname";
            if (service.equals(""))
                errorString += " service";
            if (table == null)
                errorString += " table";
            if (driverClass == null)
                errorString += " driver";
            if (url == null)
                errorString = errorString + " url";

            System.out.println(errorString);

            logMessage(errorString);

            // The fourth way out of run, and it also leaves the sync point, as each of the others
            // does.
            syncPoint.leave();
        }

    } // end of run
}
