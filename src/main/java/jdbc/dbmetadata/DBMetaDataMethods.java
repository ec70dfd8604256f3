/*
 * Checks JDBC metadata support by calling a series of DatabaseMetaData methods against a database
 * chosen through system properties and printing every returned row to standard output. main first
 * connects as the operating-system user to grant roles to USER1 on each configured database, then
 * reconnects as USER1 and runs all the metadata calls through that one connection. When multidb is
 * "yes", a second database is attached as an extra catalog before the calls and detached
 * afterwards. Most metadata calls are wrapped in a Get...Test method that issues one query and
 * passes the ResultSet to a matching print...Results method; the three key tests first drop and
 * recreate their own pair of tables so that key metadata has rows to report. Each test catches its
 * own SQLException, so one failing call does not stop the tests after it.
 */
package jdbc.dbmetadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds only static methods and no fields; every value moves between methods as a parameter,
 * chiefly the USER1 connection and its DatabaseMetaData.
 */
class DBMetaDataMethods {

    /**
     * Reads all settings from system properties (DRIVER, URL1, multidb, URL2, dbname2) and ignores
     * the command-line arguments. The steps must run in this order: grants on the owner
     * connections, the USER1 login, the optional catalog attach, the metadata tests, the optional
     * detach, and finally the close.
     */
    public static void main(String[] args) {
        // con_pre1 and con_pre2 are short-lived owner connections used only for the grants; con1
        // is the USER1 connection that every later step uses.
        Connection con_pre1 = null;
        Connection con_pre2 = null;
        Connection con1 = null;
        String driver = null;
        String url_1 = null;
        String url_2 = null;
        String multidb = null;
        String dbname2 = null;
        // The current operating-system user name with an empty password is used only for the two
        // grant connections, never for the USER1 connection.
        String username = System.getProperty("user.name");
        String password = "";

        System.out.println("DBMetaDataMethods started.");
        try {
            // Defaulting to "" instead of null lets the equals("") checks below catch a missing
            // property without a null check.
            driver = System.getProperty("DRIVER", "");
            url_1 = System.getProperty("URL1", "");
            // The second database is enabled only when multidb is exactly "yes", since equals is
            // case-sensitive; "YES", "true" or an unset property all leave it off.
            multidb = System.getProperty("multidb", "no");
            url_2 = System.getProperty("URL2", "");
            dbname2 = System.getProperty("dbname2", "");

            // System.exit ends the JVM at once, so the finally block below does not run and
            // "completed" is not printed on this path.
            if (driver.equals("") || url_1.equals("")) {
                System.out.println("Driver and/or url1 not specified");
                System.exit(1);
            }
            // Multi-database mode needs both URL2 and dbname2, because dbname2 supplies both the
            // file name and the catalog name in connectMulti and disconnectMulti.
            if (multidb.equals("yes") && (url_2.equals("") || (dbname2.equals("")))) {
                System.out.println("Second url2 not specified");
                System.exit(1);
            }

            // Declared before the grants so the same stmt variable can hold the statement for the
            // first database and then for the second.
            DatabaseMetaData dbmd = null;
            Statement stmt = null;

            // load the driver
            Class.forName(driver);

            // Need to grant privs to USER1 for testing
            con_pre1 = DriverManager.getConnection(url_1, username, password);
            System.out.println();
            System.out.println("DBMetaDataMethods connected.");
            System.out.println();
            System.out.println("Granting privs to USER1");
            // This connection keeps the JDBC default of auto-commit, so the grant is committed as
            // soon as it executes and is already in force when USER1 logs in below.
            stmt = con_pre1.createStatement();
            try {
                // Any SQLException from the grant is discarded, so a failed grant does not stop
                // the run; a real privilege problem then shows up at the USER1 login or in one of
                // the tests.
                stmt.executeUpdate("GRANT DBA,RESOURCE TO USER1");
            } catch (SQLException ex) {
            }
            // The owner statement and connection are closed before the USER1 login, so at most one
            // connection to URL1 is open at any point.
            stmt.close();
            con_pre1.close();
            System.out.println();
            System.out.println("DBMetaDataMethods disconnected.");
            System.out.println();

            // Repeats the same grant on the second database so USER1 holds the roles there as
            // well; this step runs only in multi-database mode.
            if (multidb.equals("yes")) {
                con_pre2 = DriverManager.getConnection(url_2, username, password);
                System.out.println();
                System.out.println("DBMetaDataMethods 2nd DB connected.");
                System.out.println();
                System.out.println("Granting privs to USER1");
                // Reuses stmt, whose first statement was closed above, for the second database's
                // grant.
                stmt = con_pre2.createStatement();
                try {
                    stmt.executeUpdate("GRANT DBA,RESOURCE TO USER1");
                } catch (SQLException ex) {
                }
                stmt.close();
                con_pre2.close();
                System.out.println();
                System.out.println("DBMetaDataMethods 2nd DB disconnected.");
                System.out.println();
            }

            // Logs in to URL1 as USER1 with the fixed password; this connection carries the
            // catalog attach, every metadata test and the detach.
            con1 = DriverManager.getConnection(url_1, "USER1", "x");
            System.out.println();
            System.out.println("DBMetaDataMethods connected as USER1.");
            System.out.println();

            // The second database is attached on con1 before getMetaData is called, so all the
            // metadata calls below run while the extra catalog is attached.
            if (multidb.equals("yes")) {
                connectMulti(con1, dbname2);
            }

            // set autocommit off
            con1.setAutoCommit(false);

            // get the metadata from the db
            dbmd = con1.getMetaData();
            // Auto-commit is off for everything from here on, and the code never calls commit or
            // rollback on con1. The tests run in a fixed order; note that getColumns runs before
            // the key tests recreate TB1 to TB6, while getTables runs after them.
            GetCatalogTest(dbmd);
            GetColumnsTest(dbmd);
            GetColumnPrivilegesTest(dbmd);
            // The three key tests also take the connection because they run DROP and CREATE
            // statements first. Their table pairs are disjoint (TB5/TB6, TB1/TB2, TB3/TB4), so
            // none of them removes a table another one built.
            GetCrossReferenceTest(con1, dbmd);
            GetExportedKeysTest(con1, dbmd);
            GetImportedKeysTest(con1, dbmd);
            GetIndexInfoTest(dbmd);
            GetPrimaryKeysTest(dbmd);
            GetProceduresTest(dbmd);
            GetProcedureColumnsTest(dbmd);
            GetSchemasTest(dbmd);
            GetTablesTest(dbmd);
            GetTablePrivilegesTest(dbmd);
            GetVersionColumnsTest(dbmd);

            // Detaches the catalog by the same dbname2 used to attach it, before con1 is closed.
            if (multidb.equals("yes")) {
                disconnectMulti(con1, dbname2);
            }

            con1.close();
            System.out.println();
            System.out.println("DBMetaDataMethods disconnected.");
        } catch (Throwable t) {
            if (t.getMessage() != null) {
                System.err.println(t.getMessage());
            }
            return;
        } finally {
            System.out.println();
            System.out.println("DBMetaDataMethods completed.");
        }
    }

    // ****************************************************************************************
    // *************************Helper Routines************************************************
    // ****************************************************************************************
    private static void connectMulti(Connection con, String dbname2) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("connectMulti started.");

            // The second database file is looked up in the process's working directory. For
            // example, with user.dir "/work", separator "/" and dbname2 "db2", the statement
            // becomes CONNECT '/work/db2' AS CATALOG db2.
            String userdir = System.getProperty("user.dir");
            String filesep = System.getProperty("file.separator");
            // attach the second database as an additional catalog
            Statement stmt = con.createStatement();
            try {
                String connectstring = "CONNECT " + "'" + userdir + filesep + dbname2 + "'" + " AS CATALOG " + dbname2;
                System.out.println(connectstring);
                // A failed CONNECT is printed and swallowed, so the metadata tests still run, but
                // against the first database alone.
                stmt.executeUpdate(connectstring);
            } catch (SQLException ex) {
                System.out.println("Connect stmt error = " + ex.getMessage());
            }
            stmt.close();

            System.out.println("connectMulti finished.");
        } // try
        catch (SQLException ex) {
            // Reached only when createStatement or close fails; the CONNECT error itself is
            // handled by the inner catch.
            ex.printStackTrace();
        }
    }

    private static void disconnectMulti(Connection con, String dbname2) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("disconnectMulti started.");

            // detach the second database catalog
            Statement stmt = con.createStatement();
            try {
                // The catalog name must match the AS CATALOG name used in connectMulti, which
                // holds because both come from the same dbname2.
                stmt.executeUpdate("DISCONNECT CATALOG " + dbname2);
            } catch (SQLException ex) {
                // A failed detach is printed and the run continues, so main still closes con1 and
                // reports completion.
                System.out.println("Disconnect stmt error = " + ex.getMessage());
            }
            stmt.close();

            System.out.println("disconnectMulti finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ********************************************************************************************
    // ************getBestRowIdentifier****************************************************
    // ********************************************************************************************
    private static void GetBestRowIdentiferTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        // Uses bestRowTemporary as the scope and true for nullable, with catalog, schema and table
        // all null.
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetBestRowIdentifierTest started.");

            System.out.println("Calling DatabaseMetaData.getBestRowIdentifier(). All Null inputs");
            rs = dbmd.getBestRowIdentifier(null, null, null, DatabaseMetaData.bestRowTemporary, true);
            // The print method catches its own SQLException, so rs.close() is still reached when
            // reading a row fails; if getBestRowIdentifier itself throws, control goes straight to
            // the catch and no close is attempted.
            printBestRowIdentifierResults(rs);
            rs.close();

            System.out.println("GetBestRowIdentifierTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printBestRowIdentifierResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getBestRowIdentifier.");

            // Columns are read by position, so the indexes must follow the JDBC layout: SCOPE,
            // COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS,
            // PSEUDO_COLUMN.
            while (rs.next()) {
                System.out.println("Scope:               " + rs.getShort(1));
                System.out.println("Column name:     " + rs.getString(2));
                System.out.println("Data Type:         " + rs.getShort(3));
                System.out.println("Type Name:        " + rs.getString(4));
                System.out.println("Column Szie        " + rs.getInt(5));
                System.out.println("Buffer Length:    " + rs.getInt(6));
                System.out.println("Decimal Digits:    " + rs.getShort(7));
                System.out.println("Pseudo:              " + rs.getShort(8));
                System.out.println();
            }

            System.out.println("Finished printing results from getBestRowIdentifier.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // *****************************************************************************************
    // *****************getCatalog**************************************************************
    // *****************************************************************************************
    private static void GetCatalogTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            // rs stays null when the metadata call throws, and the catch then skips both the
            // printing and the close.
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetCatalogTest started.");

            System.out.println("Calling DatabaseMetaData.getCatalog(). All Null inputs");
            // getCatalogs takes no arguments; in multi-database mode any catalog the driver
            // reports for the attached database would be listed here.
            rs = dbmd.getCatalogs();
            printCatalogResults(rs);
            rs.close();

            System.out.println("GetCatalogTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printCatalogResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getCatalog.");

            // The getCatalogs result has a single column, TABLE_CAT, so one value is printed per
            // row.
            while (rs.next()) {
                System.out.println("Table Cat:    " + rs.getString(1));
            }

            System.out.println("Finished printing results from getCatalogs.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ****************************************************************************************
    // ********************getColumn**************************************************
    // ****************************************************************************************
    private static void GetColumnsTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetColumnsTest started.");

            System.out.println("Calling DatabaseMetaData.getColumns(). All Null inputs");
            // Null for every pattern applies no filtering, so this lists every column the driver
            // reports. The output therefore grows with the database, and TB1 to TB6 appear only if
            // an earlier run left them in place.
            rs = dbmd.getColumns(null, null, null, null);
            printColumnsResults(rs);
            rs.close();

            System.out.println("GetColumnsTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printColumnsResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getColumns.");

            // Reads all 22 getColumns columns by position, from TABLE_CAT through
            // SOURCE_DATA_TYPE. getInt and getShort return 0 for SQL NULL, so a printed 0 may mean
            // either zero or no value.
            while (rs.next()) {
                System.out.println("Catalog name:    " + rs.getString(1));
                System.out.println("Schema name:    " + rs.getString(2));
                System.out.println("Table name:        " + rs.getString(3));
                System.out.println("Column name:     " + rs.getString(4));
                System.out.println("Data Type:         " + rs.getShort(5));
                System.out.println("Type Name:        " + rs.getString(6));
                System.out.println("Column Szie        " + rs.getInt(7));
                System.out.println("Buffer Length:    " + rs.getString(8));
                System.out.println("Decimal Digits:    " + rs.getInt(9));
                System.out.println("Num Pre Radix:  " + rs.getInt(10));
                System.out.println("Nullable:             " + rs.getInt(11));
                System.out.println("Remarks:            " + rs.getString(12));
                System.out.println("Column Default: " + rs.getString(13));
                System.out.println("SQL Data Type:   " + rs.getInt(14));
                System.out.println("SQL Data Time:   " + rs.getInt(15));
                System.out.println("Octet Length:    " + rs.getInt(16));
                System.out.println("Ordinal Position:  " + rs.getInt(17));
                System.out.println("Is Nullable:              " + rs.getString(18));
                System.out.println("Scope Catalog:  " + rs.getString(19));
                System.out.println("Scope Schema:  " + rs.getString(20));
                System.out.println("Scope Table:     " + rs.getString(21));
                System.out.println("Source Data Type: " + rs.getShort(22));
                System.out.println();
            }

            System.out.println("Finished printing results from getColumns.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // *****************************************************************************************
    // ****************getColumnPrivileges******************************************************
    // *****************************************************************************************
    private static void GetColumnPrivilegesTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetColumnPrivilegesTest started.");

            System.out.println("Calling DatabaseMetaData.getColumnPrivileges(). All Null inputs");
            // Only the schema is narrowed, to "pub"; catalog, table and column pattern are null,
            // and how a null table is handled is up to the driver.
            rs = dbmd.getColumnPrivileges(null, "pub", null, null);
            printColumnPrivilegesResults(rs);
            rs.close();

            System.out.println("GetColumnPrivilegesTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printColumnPrivilegesResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getColumnPrivileges.");

            // Eight columns by position; IS_GRANTABLE is read as a string, which JDBC defines as
            // "YES", "NO" or null.
            while (rs.next()) {
                System.out.println("Catalog name:   " + rs.getString(1));
                System.out.println("Schema name:   " + rs.getString(2));
                System.out.println("Table name:       " + rs.getString(3));
                System.out.println("Column name:    " + rs.getString(4));
                System.out.println("Grantor:     " + rs.getString(5));
                System.out.println("Grantee:        " + rs.getString(6));
                System.out.println("Privilege:   " + rs.getString(7));
                System.out.println("Is Grantable:    " + rs.getString(8));
                System.out.println();
            }

            System.out.println("Finished printing results from getColumnPrivileges.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ****************************************************************************************
    // ***********************getCrossReference***********************************************
    // ****************************************************************************************
    private static void GetCrossReferenceTest(Connection con, DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetCrossReferenceTest started.");

            // drop tables in case they already exist
            System.out.println("Bulding database for crossReference test");
            // One Statement serves both the drops and the creates. TB5 is dropped before TB6
            // because TB5 references TB6, and the parent cannot be dropped while the child still
            // exists.
            Statement stmt = con.createStatement();
            try {
                // Both drop errors are ignored without any output, since on a fresh database the
                // tables do not exist yet.
                stmt.executeUpdate("DROP TABLE TB5");
            } catch (SQLException ex) {
            }

            try {
                stmt.executeUpdate("DROP TABLE TB6");
            } catch (SQLException ex) {
            }

            // Create the tables
            stmt.executeUpdate("CREATE TABLE TB6 ("
                    + "     COL1 CHAR(10) CONSTRAINT TB6 PRIMARY KEY,"
                    + "     COL2 CHAR(10))");

            // Create second table
            stmt.executeUpdate("CREATE TABLE TB5 ("
                    + "     COL1 CHAR(10) CONSTRAINT TB5 REFERENCES TB6,"
                    + "     COL2 CHAR(10))");
            // Reached only if both CREATE statements succeed; a failed CREATE jumps to the outer
            // catch, and the getCrossReference call is skipped.
            stmt.close();

            System.out.println("Calling DatabaseMetaData.getCrossReference().");
            // Parent table TB6 comes first and the foreign table TB5 second. Because TB5.COL1
            // references TB6's single-column primary key, one row is expected, pairing TB6.COL1
            // with TB5.COL1 at key sequence 1.
            rs = dbmd.getCrossReference(null, null, "TB6", null, null, "TB5");
            printCrossReferenceResults(rs);
            rs.close();

            System.out.println("GetCrossReferenceTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printCrossReferenceResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getCrossReference.");

            // Columns 1 to 4 describe the primary-key side and 5 to 8 the foreign-key side. Update
            // rule, delete rule and deferrability are short codes matching DatabaseMetaData
            // constants such as importedKeyNoAction.
            while (rs.next()) {
                System.out.println("Catalog name:  " + rs.getString(1));
                System.out.println("Schema name:  " + rs.getString(2));
                System.out.println("Table name:     " + rs.getString(3));
                System.out.println("Column name:  " + rs.getString(4));
                System.out.println("FK catalog name:   " + rs.getString(5));
                System.out.println("FK schema name:  " + rs.getString(6));
                System.out.println("FK table name:      " + rs.getString(7));
                System.out.println("FK column name:   " + rs.getString(8));
                System.out.println("Key seq:           " + rs.getShort(9));
                System.out.println("Update Rule      " + rs.getShort(10));
                System.out.println("Delete Rule:     " + rs.getShort(11));
                System.out.println("FK Name:          " + rs.getString(12));
                System.out.println("PK Name:         " + rs.getString(13));
                System.out.println("Derrerability:    " + rs.getShort(14));
                System.out.println();
            }

            System.out.println("Finished printing results from getCrossReference.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ****************************************************************************************
    // ***********************getExported***********************************************
    // ****************************************************************************************
    private static void GetExportedKeysTest(Connection con, DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetExportedKeysTest started.");

            // drop tables in case they already exist, referencing table first
            System.out.println("Building table for test.");
            // TB2 is dropped before TB1 because TB2's foreign key references TB1. Unlike the
            // cross-reference test, drop errors here are printed but still do not stop the test.
            Statement stmt = con.createStatement();
            try {
                stmt.executeUpdate("DROP TABLE TB2");
            } catch (SQLException ex) {
                System.out.println("Import Drop table error = " + ex.getMessage());
            }

            try {
                stmt.executeUpdate("DROP TABLE  TB1");
            } catch (SQLException ex) {
                System.out.println("EXport Drop table error = " + ex.getMessage());
            }

            // Create primary key table
            stmt.executeUpdate("CREATE TABLE TB1 ("
                    + "     COL1 CHAR(10),"
                    + "     COL2 CHAR(10),"
                    + "     COL3 CHAR(10),"
                    + "     CONSTRAINT TB1 PRIMARY KEY (COL1, COL2))");

            // Create forigen key table
            stmt.executeUpdate("CREATE TABLE TB2 ("
                    + " COL1 CHAR(10), COL2 CHAR(10), COL3 CHAR(10),"
                    + "     CONSTRAINT TB2 FOREIGN KEY (COL1, COL2) REFERENCES TB1)");
            // TB1 has a two-column primary key (COL1, COL2), and TB2 references it with a matching
            // two-column foreign key.
            stmt.close();

            System.out.println("Calling DatabaseMetaData.getExportedKeys().");
            // An empty catalog string asks, per JDBC, for tables without a catalog, whereas null
            // would not narrow by catalog at all. Because the key is composite, two rows are
            // expected: COL1 at key sequence 1 and COL2 at key sequence 2.
            rs = dbmd.getExportedKeys("", null, "TB1");
            printExportedKeysResults(rs);
            rs.close();

            System.out.println("GetExportedKeysTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printExportedKeysResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getExportedKeys.");

            // Each row describes one column pair of a foreign key, so the composite TB1/TB2 key
            // yields two rows with the same FK and PK names.
            while (rs.next()) {
                System.out.println("Catalog name:  " + rs.getString(1));
                System.out.println("Schema name:  " + rs.getString(2));
                System.out.println("Table name:     " + rs.getString(3));
                System.out.println("Column name:  " + rs.getString(4));
                System.out.println("FK catalog name:   " + rs.getString(5));
                System.out.println("FK schema name:       " + rs.getString(6));
                System.out.println("FK table name:          " + rs.getString(7));
                System.out.println("FK column name:      " + rs.getString(8));
                System.out.println("Key seq:           " + rs.getShort(9));
                System.out.println("Update Rule      " + rs.getShort(10));
                System.out.println("Delete Rule:     " + rs.getShort(11));
                System.out.println("FK Name:          " + rs.getString(12));
                System.out.println("PK Name:         " + rs.getString(13));
                System.out.println("Derrerability:    " + rs.getShort(14));
                System.out.println();
            }

            System.out.println("Finished printing results from getExportedKeys.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ****************************************************************************************
    // ***********************getImported***********************************************
    // ****************************************************************************************
    private static void GetImportedKeysTest(Connection con, DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetImportedKeysTest started.");

            // drop tables in case they already exist
            System.out.println("Building table for test.");
            // Builds TB3 and TB4 as a copy of the exported-keys setup under other names, dropping
            // the referencing table TB4 first.
            Statement stmt = con.createStatement();
            try {
                stmt.executeUpdate("DROP TABLE  TB4");
            } catch (SQLException ex) {
                System.out.println("Import Drop table error = " + ex.getMessage());
            }

            try {
                stmt.executeUpdate("DROP TABLE TB3");
            } catch (SQLException ex) {
                System.out.println("Import Drop table error = " + ex.getMessage());
            }

            // Create primary key table
            stmt.executeUpdate("CREATE TABLE TB3 ("
                    + "     COL1 CHAR(10),"
                    + "     COL2 CHAR(10),"
                    + "     COL3 CHAR(10),"
                    + "     CONSTRAINT TB3 PRIMARY KEY (COL1, COL2))");

            // Create forigen key table
            stmt.executeUpdate("CREATE TABLE TB4 ("
                    + " COL1 CHAR(10), COL2 CHAR(10), COL3 CHAR(10),"
                    + "     CONSTRAINT TB4 FOREIGN KEY (COL1, COL2) REFERENCES TB3)");
            stmt.close();

            System.out.println("Calling DatabaseMetaData.getImportedKeys().");
            // Queries from the foreign-key side, TB4, which mirrors the exported-keys test that
            // queries from the primary-key side, TB1. The same two rows are expected, pairing TB3
            // with TB4 on COL1 at sequence 1 and on COL2 at sequence 2.
            rs = dbmd.getImportedKeys("", null, "TB4");
            printImportedKeysResults(rs);
            rs.close();

            System.out.println("GetImportedKeysTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printImportedKeysResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getImportedKeys.");

            // Reads the same 14 positions as the cross-reference and exported-keys printers, since
            // all three metadata calls return the same column layout.
            while (rs.next()) {
                System.out.println("Catalog name:  " + rs.getString(1));
                System.out.println("Schema name:  " + rs.getString(2));
                System.out.println("Table name:     " + rs.getString(3));
                System.out.println("Column name:  " + rs.getString(4));
                System.out.println("FK catalog name:   " + rs.getString(5));
                System.out.println("FK schema name:       " + rs.getString(6));
                System.out.println("FK table name:          " + rs.getString(7));
                System.out.println("FK column name:      " + rs.getString(8));
                System.out.println("Key seq:           " + rs.getShort(9));
                System.out.println("Update Rule      " + rs.getShort(10));
                System.out.println("Delete Rule:     " + rs.getShort(11));
                System.out.println("FK Name:          " + rs.getString(12));
                System.out.println("PK Name:         " + rs.getString(13));
                System.out.println("Derrerability:    " + rs.getShort(14));
                System.out.println();
            }

            System.out.println("Finished printing results from getImportedKeys.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ****************************************************************************************
    // ***********************getIndexedInfo***********************************************
    // ****************************************************************************************
    private static void GetIndexInfoTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetIndexInfoTest started.");

            System.out.println("Calling DatabaseMetaData.getIndexInfo(). All Null inputs");
            // unique=true restricts the result to unique indexes, and approximate=true lets the
            // driver return cached or estimated statistics. The catalog is empty and the schema
            // and table are fixed names.
            rs = dbmd.getIndexInfo("", "SYSPROGRESS", "SYSVIEWS", true, true);
            printIndexInfoResults(rs);
            rs.close();

            System.out.println("GetIndexInfoTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printIndexInfoResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getIndexInfo.");

            // NON_UNIQUE is read as a boolean and, given unique=true above, is expected to be
            // false. A row whose TYPE is tableIndexStatistic carries table statistics instead of
            // an index column, so its index and column names can be null.
            while (rs.next()) {
                System.out.println("Catalog name:  " + rs.getString(1));
                System.out.println("Schema name:  " + rs.getString(2));
                System.out.println("Table name:     " + rs.getString(3));
                System.out.println("Non Unique:     " + rs.getBoolean(4));
                System.out.println("Index Qual:      " + rs.getString(5));
                System.out.println("Index Name:    " + rs.getString(6));
                System.out.println("Type:               " + rs.getShort(7));
                System.out.println("Ordinal Pos:     " + rs.getShort(8));
                System.out.println("Column Name: " + rs.getString(9));
                System.out.println("ASC or DESC:  " + rs.getString(10));
                System.out.println("Cardinality:     " + rs.getInt(11));
                System.out.println("Pages:            " + rs.getInt(12));
                System.out.println("Filter Cond:    " + rs.getString(13));
                System.out.println();
            }

            System.out.println("Finished printing results from getIndexInfo.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ****************************************************************************************
    // ********************getPrimaryKeys******************************************************
    // ****************************************************************************************
    private static void GetPrimaryKeysTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetPrimaryKeysTest started.");

            System.out.println("Calling DatabaseMetaData.getCatalog(). All Null inputs");
            // Passes null for the table rather than a name, so which rows come back is left to the
            // driver.
            rs = dbmd.getPrimaryKeys("", null, null);
            printPrimaryKeysResults(rs);
            rs.close();

            System.out.println("GetPrimaryKeysTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printPrimaryKeysResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getPrimaryKeys.");

            // KEY_SEQ is the column's position within the key; for TB1 this would be COL1 at 1 and
            // COL2 at 2.
            while (rs.next()) {
                System.out.println("Catalog name:  " + rs.getString(1));
                System.out.println("Schema name:  " + rs.getString(2));
                System.out.println("Table name:     " + rs.getString(3));
                System.out.println("Column name:  " + rs.getString(4));
                System.out.println("Key seq:           " + rs.getShort(5));
                System.out.println("PK name:          " + rs.getString(6));
                System.out.println();
            }

            System.out.println("Finished printing results from getPrimaryKeys.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ***************************************************************************************
    // ********************getProcedures******************************************************
    // ***************************************************************************************
    private static void GetProceduresTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetProceduresTest started.");

            System.out.println("Calling DatabaseMetaData.getProcedures(). All Null inputs");
            // All-null patterns ask for every procedure the driver reports.
            rs = dbmd.getProcedures(null, null, null);
            printProceduresResults(rs);
            rs.close();

            System.out.println("GetProceduresTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printProceduresResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getProcedures.");

            // Skips columns 4 to 6, which JDBC reserves in the getProcedures result, and reads
            // REMARKS at 7 and PROCEDURE_TYPE at 8.
            while (rs.next()) {
                System.out.println("Procedure Cat:    " + rs.getString(1));
                System.out.println("Procedure Schema:      " + rs.getString(2));
                System.out.println("Procedure Name:        " + rs.getString(3));
                System.out.println("Remards:     " + rs.getString(7));
                System.out.println("ProcedureType:         " + rs.getShort(8));
                System.out.println();
            }

            System.out.println("Finished printing results from getProcedures.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ***********************************************************************************
    // ********************getProcedureColumns********************************************
    // ***********************************************************************************
    private static void GetProcedureColumnsTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetProcedureColumnsTest started.");

            System.out.println("Calling DatabaseMetaData.getProcedureColumns(). All Null inputs");
            // All-null patterns ask for every parameter and result column of every procedure.
            rs = dbmd.getProcedureColumns(null, null, null, null);
            printProcedureColumnsResults(rs);
            rs.close();

            System.out.println("GetProcedureColumnsTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printProcedureColumnsResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getProcedureColumns.");

            // COLUMN_TYPE at position 5 tells input, output, in-out, return value and result
            // columns apart, using the procedureColumn constants of DatabaseMetaData.
            while (rs.next()) {
                System.out.println("Procedure Cat:    " + rs.getString(1));
                System.out.println("Procedure Schema:    " + rs.getString(2));
                System.out.println("Procedure Name:        " + rs.getString(3));
                System.out.println("Column Name:            " + rs.getString(4));
                System.out.println("Column Type:            " + rs.getShort(5));
                System.out.println("Data Type:               " + rs.getShort(6));
                System.out.println("Type Name:             " + rs.getString(7));
                System.out.println("Precision:                " + rs.getInt(8));
                System.out.println("Length:                  " + rs.getInt(9));
                System.out.println("Scale:                     " + rs.getShort(10));
                System.out.println("Radix:                    " + rs.getInt(11));
                System.out.println("Nullable:                " + rs.getShort(12));
                System.out.println("Remards:              " + rs.getString(13));
                System.out.println();
            }

            System.out.println("Finished printing results from getProcedureColumns.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ***********************************************************************************
    // ********************getSchemas*****************************************************
    // ***********************************************************************************
    private static void GetSchemasTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetSchemasTest started.");

            System.out.println("Calling DatabaseMetaData.getSchemas(). All Null inputs");
            // The no-argument getSchemas returns every schema, in multi-database mode including
            // any in the attached catalog.
            rs = dbmd.getSchemas();
            printSchemaResults(rs);
            rs.close();

            System.out.println("GetSchemaTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printSchemaResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getSchemas.");

            // The getSchemas result puts TABLE_SCHEM first and TABLE_CATALOG second, which is the
            // reverse of the other results' catalog-then-schema order.
            while (rs.next()) {
                System.out.println("Table Schema:    " + rs.getString(1));
                System.out.println("Table Catalog:    " + rs.getString(2));
                System.out.println();
            }

            System.out.println("Finished printing results from getSchemas.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ***********************************************************************************
    // ********************getTables******************************************************
    // ***********************************************************************************
    private static void GetTablesTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetTablesTest started.");

            System.out.println("Calling DatabaseMetaData.getTables(). All Null inputs");
            // A null types array includes every table type; because this runs after the key tests,
            // TB1 to TB6 should be listed if their CREATE statements succeeded.
            rs = dbmd.getTables(null, null, null, null);
            printTableResults(rs);
            rs.close();

            System.out.println("GetTablesTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printTableResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getTables.");

            // Columns 6 to 10 cover typed tables and self-referencing columns and may be null when
            // the driver does not report them.
            while (rs.next()) {
                System.out.println("Catalog name:   " + rs.getString(1));
                System.out.println("Schema name:    " + rs.getString(2));
                System.out.println("Table name:     " + rs.getString(3));
                System.out.println("Table type:     " + rs.getString(4));
                System.out.println("Remarks:        " + rs.getString(5));
                System.out.println("Type Catalog:   " + rs.getString(6));
                System.out.println("Type Schema:    " + rs.getString(7));
                System.out.println("Type Name:      " + rs.getString(8));
                System.out.println("Self Ref        " + rs.getString(9));
                System.out.println("Ref Generation  " + rs.getString(10));
                System.out.println();
            }

            System.out.println("Finished printing results from getTables.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ***********************************************************************************
    // ********************getTablePrivileges*********************************************
    // ***********************************************************************************
    private static void GetTablePrivilegesTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetTablePrivilegesTest started.");

            System.out.println("Calling DatabaseMetaData.getTablePrivileges(). All Null inputs");
            // All-null patterns ask for the privileges on every table.
            rs = dbmd.getTablePrivileges(null, null, null);
            printTablePrivilegesResults(rs);
            rs.close();

            System.out.println("GetTablePrivilegesTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private static void printTablePrivilegesResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getTablePrivileges.");

            // Same layout as the column-privileges result minus the column name, so grantor
            // through is-grantable sit one position earlier.
            while (rs.next()) {
                System.out.println("Catalog name:   " + rs.getString(1));
                System.out.println("Schema name:    " + rs.getString(2));
                System.out.println("Table name:     " + rs.getString(3));
                System.out.println("Grantor:     " + rs.getString(4));
                System.out.println("Grantee:        " + rs.getString(5));
                System.out.println("Privilege:   " + rs.getString(6));
                System.out.println("Is Grantable:    " + rs.getString(7));
                System.out.println();
            }

            System.out.println("Finished printing results from getTablePrivileges.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    // ***********************************************************************************
    // ********************getVersionColumns******************************************************
    // ***********************************************************************************
    private static void GetVersionColumnsTest(DatabaseMetaData dbmd) throws ClassNotFoundException {
        try {
            ResultSet rs = null;
            System.out.println();
            System.out.println("GetVersionColumnsTest started.");

            System.out.println("Calling DatabaseMetaData.getVersionColumns(). All Null inputs");
            // Catalog, schema and table are all null.
            rs = dbmd.getVersionColumns(null, null, null);
            printVersionColumnsResults(rs);
            rs.close();

            System.out.println("GetVersionColumnsTest finished.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the whole result, so an SQLException raised while advancing the cursor is still
     * reported through the catch below.
     */
    private static void printVersionColumnsResults(ResultSet rs) {
        try {
            System.out.println();
            System.out.println("Printing results from getVersionColumns.");

            // rows are only iterated, nothing is printed
            while (rs.next()) {
            } // while

            System.out.println("Finished printing results from getVersionColumns.");
        } // try
        catch (SQLException ex) {
            ex.printStackTrace();
        } //catch
    }
}
