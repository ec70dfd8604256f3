/*
 * Connects to a database either directly through DriverManager or through a pooled data source
 * found by JNDI, then walks the database metadata and writes it to the log. run checks the
 * arguments in argList, then calls openConnection, getTheMetaData, getChildren and closeConnection
 * in that order, all sharing the single m_con field. getChildren lists the table types and, for
 * each type, fetches the table names and hands them to getTableInfo, which logs the properties and
 * privileges of each table, its columns and its unique indexes; stored procedures and their
 * columns follow. The name-fetching helpers all pass their metadata result sets through
 * makeTheVector, and the detail dumps go through displayResultSet, which closes each set.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.ThreadParent;

/**
 * Runs as a ThreadParent thread: run reads its settings from the inherited argList, threadPoolFlag
 * chooses the connection path, and all output goes through logMessage.
 */
public class SimpleTest
        extends ThreadParent
{
    // variables
    Connection m_con = null;

    // DatabaseMetaData constants
    private static final char TBL_TABLE_NAME   = 3;
    /**
     * These are the positions of the name column in the JDBC metadata result sets: TBL_TABLE_NAME
     * is TABLE_NAME (column 3 of getTables), COLUMN_NAME is column 4 of getColumns, INDEX_NAME is
     * column 6 of getIndexInfo, PROCEDURE_NAME is column 3 of getProcedures, and COLUMN_NAME is
     * column 4 of getProcedureColumns. The char values widen to int when passed to makeTheVector.
     */
    private static final char COL_COLUMN_NAME  = 4;
    private static final char IDX_INDEX_NAME   = 6;
    private static final char PRO_PROCEDURE_NAME   = 3;
    private static final char PROCOL_COLUMN_NAME = 4;

    /**
     * Open the connection to database
     * 
     */
    private void openConnection(String dbname, String username, String password, String hostname, String service)
    {
        // Either path stores its result in m_con. On a naming failure or a missing driver class
        // the method logs and returns without setting m_con, and an SQLException is logged
        // together with its chained exceptions.
        try {
            if (!threadPoolFlag) {	// standard connection method
                String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
                // The URL is the fixed driver prefix followed by host, service and database name,
                // separated by colons.
                String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;

                // Loading the driver class by name is the usual way to make it available to
                // DriverManager; if the class is absent, control goes to the
                // ClassNotFoundException handler.
                Class.forName(driver);

                m_con = DriverManager.getConnection(URL, username, password);
            }
            else {	// thread pool connection method
                Hashtable env = new Hashtable(11);

                // A file-system JNDI context rooted at the working directory, "file:.", holds the
                // bound data source.
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
                env.put(Context.PROVIDER_URL, "file:.");

                try {
                    DirContext ctx = new InitialDirContext(env);
                    // The data source is bound under the database name plus "cp", so dbname
                    // "sales" is looked up as "salescp".
                    PooledConnectionDataSource cpds =
                            (PooledConnectionDataSource) ctx.lookup((dbname + "cp"));
                    m_con = cpds.getConnection();
                    // The context is needed only for the lookup, so it is closed once the
                    // connection has been obtained.
                    ctx.close();
                }
                catch (NamingException e) {
                    System.out.println("PooledConnectionDataSource lookup failed");
                    logMessage("PooledConnectionDataSource lookup failed");
                    return;
                }
            }

            // Any warnings the new connection carries are logged before it is used.
            checkForWarnings(m_con.getWarnings());
        }
        catch (SQLException excp) {
            printSQLException(excp, "openConnection");
        }
        catch (ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
            return;
        }
    }

    /**
     * checkForWarnings
     * 
     */
    private boolean checkForWarnings(SQLWarning warn)
    {
        // Returns true only when at least one warning was passed in. The loop follows
        // getNextWarning, so every warning in the chain has its SQLState, message and error code
        // logged, each followed by a blank line.
        boolean rc = false;

        try {
            // If a SQLWarning object was given, display the
            // warning messages. Note that there could be multiple warnings chained
            // together

            if (warn != null) {
                logMessage("*** Warning ***");
                rc = true;
                while (warn != null) {
                    logMessage("SQLState:   " + warn.getSQLState());
                    logMessage("Message:    " + warn.getMessage());
                    logMessage("Error code: " + warn.getErrorCode());
                    warn = warn.getNextWarning();
                    logMessage("");
                }
            }
        }
        catch (Exception excp) {
            excp.printStackTrace();
        }

        return rc;
    }

    /**
     * printSQLException
     * 
     */
    private void printSQLException(SQLException excp, String proc)
    {
        // display the SQLException information ...

        logMessage("*** " + proc + ": SQLException caught ***");

        // Follows the getNextException chain so that chained exceptions are logged too, all under
        // the header that names proc.
        while (excp != null) {
            logMessage("SQLState:   " + excp.getSQLState());
            logMessage("Message:    " + excp.getMessage());
            logMessage("Error code: " + excp.getErrorCode());
            excp = excp.getNextException();
            logMessage("");
        }
    }

    /**
     * closeConnection
     * 
     */
    private void closeConnection()
    {
        // close the database ...
        try {
            System.out.println("Closing connection...");
            logMessage("Closing connection...");
            // This is called last in run, after all the metadata reads. SQL errors are logged with
            // their chain, and any other error is printed as a stack trace.
            m_con.close();
        }
        catch (SQLException excp) {
            printSQLException(excp, "closeConnection");
        }
        catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    /**
     * makeTheVector
     * 
     */
    private Vector makeTheVector(ResultSet rs, int idx)
            throws SQLException
    {
        int rsmdCols = 0;
        Vector rsVector;
        String value;

        rsVector = new Vector();
        value = null;

        ResultSetMetaData rsmd = rs.getMetaData();
        rsmdCols = rsmd.getColumnCount();

        // Collects the idx-th column of every row as a trimmed string and skips SQL NULLs; for
        // example, rows " ORDERS ", NULL and "ITEM" give ["ORDERS", "ITEM"].
        while (rs.next()) {
            value = rs.getString(idx);

            if (value != null) {
                rsVector.addElement(value.trim());
            }
        }

        // The result set is closed here, so callers must not read it afterwards.
        if (rs != null) rs.close();

        return rsVector;
    }

    /**
     * getTableTypes
     * 
     */
    private Vector getTableTypes()
    {
        Vector tblVec;

        try {
            // Table types are in column 1 of getTableTypes. On an SQLException the method logs it
            // and returns an empty Vector, which sends getChildren to its no-types branch.
            ResultSet rs = m_con.getMetaData().getTableTypes();
            tblVec = makeTheVector(rs, 1);

            return tblVec;
        }
        catch (SQLException excp) {
            printSQLException(excp, "getTableTypes");
            tblVec = new Vector();
        }

        return tblVec;
    }

    /**
     * getTableNames
     * 
     */
    private Vector getTableNames(String tableType)
    {
        // Wraps the single type in a two-element array whose second element is null, and lets the
        // array overload do the work.
        String tableTypes[] = { tableType, null };
        return getTableNames(tableTypes);
    }

    /**
     * getTableNames
     * 
     */
    private Vector getTableNames(String tableTypes[])
    {
        Vector colVec;

        try {
            // Null catalog, schema and name pattern ask for tables of the given types with no
            // further narrowing. On an error the method logs it and returns an empty Vector.
            ResultSet rs = m_con.getMetaData().getTables(null, null, null, tableTypes);
            colVec = makeTheVector(rs, TBL_TABLE_NAME);
            return colVec;
        }
        catch (SQLException excp) {
            printSQLException(excp, "getTableNames");
            colVec = new Vector();
        }

        return colVec;
    }

    /**
     * getColumnNames
     * 
     */
    private Vector getColumnNames(String tableName)
    {
        Vector colVec;

        try {
            // Collects COLUMN_NAME for every column of tableName. A failure is logged and returns
            // an empty Vector, so getTableInfo simply skips its column section.
            ResultSet rs = m_con.getMetaData().getColumns(null, null, tableName, null);
            colVec = makeTheVector(rs, COL_COLUMN_NAME);
            return colVec;
        }
        catch (SQLException excp) {
            printSQLException(excp, "getColumnNames");
            colVec = new Vector();
        }

        return colVec;
    }

    /**
     * getIndexNames
     * 
     */
    private Vector getIndexNames(String tableName)
    {
        Vector colVec;

        try {
            // only unique indexes, approximate statistics allowed
            ResultSet rs = m_con.getMetaData().getIndexInfo(null, null, tableName, true, true);
            // The INDEX_NAME values of tableName's unique indexes, or an empty Vector after an
            // error.
            colVec = makeTheVector(rs, IDX_INDEX_NAME);
            return colVec;
        }
        catch (SQLException excp) {
            printSQLException(excp, "getIndexNames");
            colVec = new Vector();
        }

        return colVec;
    }

    /**
     * getProcedureNames
     * 
     */
    private Vector getProcedureNames()
    {
        Vector colVec;

        try {
            // Asks for all procedures, with no catalog, schema or name narrowing, and takes each
            // name from PROCEDURE_NAME.
            ResultSet rs = m_con.getMetaData().getProcedures(null, null, null);
            colVec = makeTheVector(rs, PRO_PROCEDURE_NAME);
            return colVec;
        }
        catch (SQLException excp) {
            printSQLException(excp, "getProcedureNames");
            colVec = new Vector();
        }

        return colVec;
    }

    /**
     * getProcColNames
     * 
     */
    private Vector getProcColNames(String procName)
    {
        Vector colVec;

        try {
            // The column names listed for procName, read from COLUMN_NAME; an error gives an empty
            // Vector.
            ResultSet rs = m_con.getMetaData().getProcedureColumns(null, null, procName, null);
            colVec = makeTheVector(rs, PROCOL_COLUMN_NAME);
            return colVec;
        }
        catch (SQLException excp) {
            printSQLException(excp, "getProcColNames");
            colVec = new Vector();
        }

        return colVec;
    }

    /**
     * displayResultSet		log every row of the result set, then close it
     * 
     */
    private void displayResultSet(ResultSet rs)
    {
        ResultSetMetaData rsmd;
        int rsmdIdx = 0;
        int rsmdCols = 0;
        boolean more = false;
        String label = null;
        String value = null;

        try {
            rsmd = rs.getMetaData();
            rsmdCols = rsmd.getColumnCount();
            // The first row is read before the loop, so an empty set logs only the trailing blank
            // line.
            more = rs.next();

            while (more) {
                for (rsmdIdx = 1; rsmdIdx <= rsmdCols; rsmdIdx++) {
                    // Each value is logged under the column label, one line per column per row.
                    label = rsmd.getColumnLabel(rsmdIdx);

                    // Appending "" turns a SQL NULL from getString into the text "null" rather
                    // than a null reference.
                    value = rs.getString(rsmdIdx) + "";

                    logMessage("    " + label + " = " + value);
                }

                more = rs.next();
            }

            logMessage("");
        }
        catch (SQLException excp) {
            printSQLException(excp, "displayResultSet");
        }
        catch (Exception excp) {
            excp.printStackTrace();
        }
        finally {
            try {
                // The set is closed in finally so that every caller's result set is released, even
                // after a read error; callers pass a fresh set each time and never reuse it.
                if (rs != null) rs.close();
            }
            catch (SQLException excp) {
                printSQLException(excp, "displayResultSet");
            }
        }
    }

    /**
     * getTableInfo
     *
     */
    private void getTableInfo(Vector tableNameVec, String tableType)
    {
        // Uses the same wrapping as getTableNames(String): the one type plus a null element,
        // passed on to the array form.
        String[] types = { tableType, null };
        getTableInfo(tableNameVec, types);
    }

    /**
     * getTableInfo
     * 
     */
    private void getTableInfo(Vector tableNameVec, String[] tableTypes)
    {
        Enumeration indexNameEnum = null;
        Enumeration tableNameEnum = null;
        Enumeration columnNameEnum = null;
        Vector columnNameVec = null;
        Vector indexNameVec = null;

        String indexName = null;
        String columnName = null;
        String tableName = null;
        String upTableName = null;

        ResultSet rs = null;

        // For each table the log gets, in this order: its getTables row, its privileges, then for
        // each column its getColumns row and column privileges, then one block per unique index.
        tableNameEnum = tableNameVec.elements();

        while (tableNameEnum.hasMoreElements()) {
            tableName = (String) tableNameEnum.nextElement();
            logMessage("Table '" + tableName + "'");
            logMessage("  table properties...");

            // Each metadata query has its own try, so one failing query logs its error and the
            // remaining sections still run.
            try {
                // Passing tableTypes limits the lookup to the type group being listed.
                rs = m_con.getMetaData().getTables(null, null, tableName, tableTypes);
                displayResultSet(rs);
            }
            catch (SQLException excp) {
                printSQLException(excp, "getTableInfo");
            }

            logMessage(" ");
            logMessage("  table privileges...");

            try {
                rs = m_con.getMetaData().getTablePrivileges(null, null, tableName);
                displayResultSet(rs);
            }
            catch (SQLException excp) {
                printSQLException(excp, "getTableInfo");
            }

            logMessage(" ");

            // getColumnNames returns an empty Vector on error, so a failed lookup just skips this
            // loop.
            columnNameVec = getColumnNames(tableName);
            columnNameEnum = columnNameVec.elements();

            while (columnNameEnum.hasMoreElements()) {
                columnName = (String) columnNameEnum.nextElement();
                logMessage("    Column '" + columnName + "'");
                logMessage("    Column properties...");

                try {
                    upTableName = tableName.toUpperCase();
                    rs = m_con.getMetaData().getColumns(null, null, upTableName, columnName);
                    displayResultSet(rs);
                }
                catch (SQLException excp) {
                    printSQLException(excp, "getTableInfo");
                }

                logMessage(" ");
                logMessage("    Column privileges...");
                try {
                    rs = m_con.getMetaData().getColumnPrivileges(null, null, tableName, columnName);
                    displayResultSet(rs);
                }
                catch (SQLException excp) {
                    printSQLException(excp, "getTableInfo");
                }
                logMessage(" ");
            }

            indexNameVec = null;
            indexNameVec = getIndexNames(tableName);
            indexNameEnum = indexNameVec.elements();

            while (indexNameEnum.hasMoreElements()) {
                indexName = (String) indexNameEnum.nextElement();
                logMessage("    Index '" + indexName + "'");
                logMessage("    Index properties...");

                try {
                    // only unique indexes, approximate statistics allowed
                    rs = m_con.getMetaData().getIndexInfo(null, null, tableName, true, true);
                    displayResultSet(rs);
                }
                catch (SQLException excp) {
                    printSQLException(excp, "getTableInfo");
                }

                logMessage(" ");
            }

            logMessage(" ");
            logMessage(" *************************** ");
            logMessage(" ");
        }
    }

    /**
     * getChildren
     * 
     */
    private void getChildren()
    {
        DatabaseMetaData myMetaData = null;

        Vector tableNameVec = null;
        Vector tablePropVec = null;
        Vector tableTypeVec = null;
        Vector procedureNameVec = null;
        Vector procedurePropVec = null;
        Vector procColNameVec = null;
        Vector procColPropVec = null;

        Enumeration tableNameEnum = null;
        Enumeration tableTypeEnum = null;
        Enumeration procedureNameEnum = null;
        Enumeration procColNameEnum = null;

        String tableName = null;
        String tableType = null;
        String columnName = null;
        String procedureName = null;

        ResultSet rs = null;

        try {
            logMessage("The following table types are available...");

            // getTableTypes gives an empty Vector both on error and when the driver reports no
            // types.
            tableTypeVec = getTableTypes();
            if (tableTypeVec.size() > 0) {
                // The first pass only logs the available types; the second pass enumerates the
                // same Vector again to dump each group.
                tableTypeEnum = tableTypeVec.elements();
                while (tableTypeEnum.hasMoreElements()) {
                    tableType = (String) (tableTypeEnum.nextElement());
                    logMessage("Table type '" + tableType + "' ...");
                }

                tableTypeEnum = tableTypeVec.elements();
                while (tableTypeEnum.hasMoreElements()) // grp of tables
                {
                    tableType = (String) (tableTypeEnum.nextElement());
                    // table and system table

                    if (tableType.equals("SYSTEM_TABLE")) {
                        // A type reported as SYSTEM_TABLE is renamed to "SYSTEM TABLE" both in the
                        // header and in the type passed to getTableNames and getTableInfo.
                        tableType = "SYSTEM TABLE";
                    }
                    logMessage("********** " + tableType + " **********");

                    tableNameVec = getTableNames(tableType);
                    getTableInfo(tableNameVec, tableType);
                }
            }
            else {
                tableNameVec = getTableNames(new String[0]);
            }

            logMessage("********** STORED PROCEDURES  **********");

            // The procedure section runs whether or not any table types were found.
            procedureNameVec = getProcedureNames();
            procedureNameEnum = procedureNameVec.elements();

            while (procedureNameEnum.hasMoreElements()) {
                procedureName = (String) procedureNameEnum.nextElement();
                logMessage("Procedure '" + procedureName + "'");
                logMessage("  Procedure properties ...");

                // These metadata calls have no try of their own, so an SQLException here skips the
                // remaining procedures and is handled by the outer catch.
                rs = m_con.getMetaData().getProcedures(null, null, procedureName);
                displayResultSet(rs);

                procColNameVec = getProcColNames(procedureName);
                procColNameEnum = procColNameVec.elements();

                while (procColNameEnum.hasMoreElements()) {
                    columnName = (String) procColNameEnum.nextElement();
                    logMessage("    Proc column '" + columnName + "'");
                    logMessage("    Procedure column properties ...");

                    // Narrowing to one procedure and one column name logs that column's own row.
                    rs = m_con.getMetaData().getProcedureColumns(null, null, procedureName, columnName);
                    displayResultSet(rs);
                }

                logMessage(" ");
            }

            logMessage(" ");
            logMessage(" ");

            logMessage(" *************************** ");
            logMessage(" ");
        }
        catch (SQLException excp) {
            printSQLException(excp, "getChildren");
        }
        catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    /**
     * getTheMetaData
     * 
     */
    private void getTheMetaData()
    {
        DatabaseMetaData myMetaData = null;

        try {
            logMessage("Getting MetaData");

            // Logs facts about the connection. getTransactionIsolation is logged as its raw int
            // constant, for example 2 for TRANSACTION_READ_COMMITTED.
            myMetaData = m_con.getMetaData();

            logMessage("Connected to:          " + myMetaData.getURL());
            logMessage("Driver:                " + myMetaData.getDriverName());
            logMessage("Version:               " + myMetaData.getDriverVersion());
            logMessage("Autocommit:            " + m_con.getAutoCommit());
            logMessage("Transaction isolation: " + m_con.getTransactionIsolation());
            logMessage("Read only:             " + m_con.isReadOnly());
            logMessage("DatabaseMetaData max cursors: " + m_con.getMetaData().getMaxCursorNameLength());
            logMessage("");
        }
        catch (SQLException excp) {
            printSQLException(excp, "getTheMetaData");
        }
        catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    /**
     * run	execute the test
     * 
     */
    @Override
    public void run()
    {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;

        // Arguments come from argList under the keys $username, $password, $dbname, $host and
        // $service.
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");

        // A direct connection needs username, dbname, host and service to be non-empty. The pooled
        // path checks only dbname, because openConnection uses only dbname on that path.
        if (!threadPoolFlag) {

            // make sure that the parameters were specified properly ...
            if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("")) {
                // Every empty parameter is appended, so an empty username and service give
                // "JThreadCP - missing parameters: username service".
                String errorString = "JThreadCP - missing parameters:";
                if (username.equals("")) {
                    errorString += " username";
                }
                if (dbname.equals("")) {
                    errorString += " dbname";
                }
                if (hostname.equals("")) {
                    errorString += " hostname";
                }
                if (service.equals("")) {
                    errorString += " service";
                }

                System.out.println(errorString);
                logMessage(errorString);
                return;
            }

        }
        else {
            if (dbname.equals("")) {
                System.out.println("JThreadCP - missing parameters: dbname");
                logMessage("JThreadCP - missing parameters: dbname");
                return;
            }
        }

        try {
            // The steps share m_con and must run in this order: open, general metadata, table and
            // procedure dump, close.
            openConnection(dbname, username, password, hostname, service);

            getTheMetaData();
            getChildren();

            // close the connection ...
            closeConnection();
        }
        catch (Exception excp) {
            excp.printStackTrace();
        }
    }
}
