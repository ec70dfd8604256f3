/*
 * Runs one operation on the table BlobRename per invocation, chosen by the first command-line
 * argument. The table has an integer key, a name and two lvarbinary columns. Connection settings
 * come from Common.getList() in the order driver, URL, user, password, and auto-commit is switched
 * on, so the commit branches in each action are skipped. The only state between runs is in the
 * database: insert needs the table from create, and update and select work on the row with ID 100
 * that insert writes. After rename, every action here that names BlobRename finds no such table.
 */
package jdbc.rename;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

// It does various actions: create/insert/update/select on table
// with 2 blob columns
public class BlobInsertUpdate {
    /**
     * Relative names, so the input files are read from, and the output files written to, the
     * working directory.
     */
    private static final String FILEINSERT = "finsert.bmp";
    private static final String FILEUPDATE = "fupdate.bmp";
    private static final String OUTFILE1 = "outfile1.bmp";
    private static final String OUTFILE2 = "outfile2.bmp";

    // execute test
    void execute(String action) {
        try {
            // Indexes 0 to 3 hold driver class, URL, user name and password.
            String [] list = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];

            Class.forName(driver);
            Connection con =
                DriverManager.getConnection(url,
                        username,
                        password);
            // comment the following if 'AutoCommit' is explicitly set 'false'
            con.setAutoCommit(true);

            // do action
            if( action.equals("create") ) {
                // Each action name is matched exactly and is case-sensitive; "Create" falls
                // through to the usage message.
                System.out.println("Do create table");
                createTable(con);
            } else if (action.equals("drop")) {
                System.out.println("Do drop table");
                dropTable(con);
            } else if (action.equals("rename")) {
              System.out.println("Do rename table");
              renameTable(con);
            } else if( action.equals("insert") ) {
                System.out.println("Do insert");
                doInsert(con, FILEINSERT);
            } else if (action.equals("update")) {
                System.out.println("Do update");
                doUpdate(con, FILEUPDATE);
            } else if (action.equals("select")) {
                System.out.println("Do select");
                doSelect(con, OUTFILE1, OUTFILE2);
            } else if (action.equals("delete")) {
                System.out.println("Do delete");
                doDelete(con);
            } else {
                System.out.println("Please choose action: drop/create/insert/update/select/delete");
            }

            // close connection
            log("Done");
            // Also reached when the action was not recognized.
            con.close();
        } catch( IOException e ) {
            // Each failure is only printed; main returns normally.
            log(e.getMessage());
        } catch( SQLException e ) {
            log(e.getMessage());
        } catch( ClassNotFoundException e ) {
            log(e.getMessage());
        }
    }

    /**
     * Writes to standard output, the same stream as the action messages.
     */
    static void log(String s) {
        System.out.println(s);
    }

    // create table
    void createTable(Connection con) throws SQLException {
        // create statement
        Statement stmt = con.createStatement();

        // ID is the primary key, so running insert twice fails on the duplicate ID 100.
        String createSQL =
        "CREATE TABLE BlobRename" +
        "(ID integer primary key, " +
        "Name varchar(50) not null, " +
        "password1 lvarbinary(100000), " +
        "password2 lvarbinary(100000))";

        // execute command to create table
        stmt.executeUpdate(createSQL);
        log("table created..");

        // close statement
        stmt.close();

        // commit the change
        if (!con.getAutoCommit())
            con.commit();
    }

    // drop table
    void dropTable(Connection con) throws SQLException {
        // create statement
        Statement stmt = con.createStatement();

        // Removes the table and any rows in it; run create again before any other action.
        String dropSQL = "DROP TABLE BlobRename";

        // execute command to drop table
        stmt.executeUpdate(dropSQL);
        log("table dropped..");

        // close statement
        stmt.close();

        // commit the change
        if (!con.getAutoCommit())
            con.commit();
    }

    // rename table
    void renameTable(Connection con) throws SQLException {
      // create statement
      Statement stmt = con.createStatement();
      // execute command to rename table
      String renameSQL = "ALTER TABLE BlobRename RENAME TO BlobAfterRename";
      // Afterwards the table exists only as BlobAfterRename, which RenameBlobCheck works on and
      // can rename back.
      stmt.executeUpdate(renameSQL);
      log("table rename to BlobAfterRename..");

      // close statement
      stmt.close();

      // commit the change
      if (!con.getAutoCommit())
          con.commit();
    }

    // delete all rows of the table
    void doDelete(Connection con) throws SQLException {
        // create statement
        Statement stmt = con.createStatement();

        // execute command to delete all rows
        String deleteSQL = "DELETE FROM BlobRename";
        // Has no WHERE clause, so every row is removed but the table stays.
        stmt.executeUpdate(deleteSQL);
        log("table deleted..");

        // close statement
        stmt.close();

        // commit the change
        if (!con.getAutoCommit())
            con.commit();
    }

    /**
     * Writes the two blob values of row 100 to the two files; if no such row exists, nothing is
     * written.
     */
    void doSelect(Connection con, String fileName1, String fileName2)
        throws SQLException, IOException {

        String selectSQL =
        "select password1, password2 from "+
        "BlobRename" +
        " where ID = 100";
        // Printed before the query runs, so the log shows the SQL even when it fails.
        log("execute : " + selectSQL);
        try {
            // Get a statement from the connection
            Statement stmt = con.createStatement();

            // Run a query
            ResultSet rs = stmt.executeQuery(selectSQL);

            System.out.println("Check the result:");
            // Check the result: Get the BLOB value
            if (rs.next()) {
                // getBytes returns the whole column value in one array, so its length is the
                // stored size in bytes.
                byte[] data1 = rs.getBytes(1);
                System.out.println("Get 1st col value:");
                int streamsize = data1.length;
                System.out.println("Size of binary stream: " + Integer.toString(streamsize));
                // FileOutputStream creates the file or truncates an existing one.
                File outfile1 = new File(fileName1);
                FileOutputStream fos1 = new FileOutputStream(outfile1);
                fos1.write(data1);

                byte[] data2 = rs.getBytes(2);
                System.out.println("Get 2nd col value:");
                streamsize = data2.length;
                System.out.println("Size of binary stream: " + Integer.toString(streamsize));
                File outfile2 = new File(fileName2);
                FileOutputStream fos2 = new FileOutputStream(outfile2);
                fos2.write(data2);

                // Both output streams stay open until both columns have been written.
                fos1.close();
                fos2.close();
            }

            // Close the statement
            stmt.close();
        } catch(SQLException ex) {
            // Errors are caught here, so this method itself never passes an SQLException or
            // IOException on to execute.
            System.out.println(ex.getMessage());
        } catch(IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    void doInsert(Connection con, String fileName)
        throws SQLException, IOException {
        // The four placeholders follow the column order ID, Name, password1, password2.
        String insertSQL =
        "insert into "+
        "BlobRename" +
        " values(?,?,?,?)";
        log("execute : " + insertSQL);
        PreparedStatement stmt = con.prepareStatement(insertSQL);

        // set ID
        stmt.setInt(1, 100);
        // set Name
        stmt.setString(2, "Any Name");
        // set password1 to data from input FileInputStream
        File file = new File(fileName);
        // Each blob parameter gets its own stream on the same file, because a single stream would
        // already be used up by the first column.
        FileInputStream fis1 = new FileInputStream(file);
        // file.length() is a long, and the int cast keeps it exact only below 2^31 bytes; the
        // columns themselves are declared for at most 100000 bytes.
        stmt.setBinaryStream(3, fis1, (int)(file.length()));
        // set password2 to data from input FileInputStream
        FileInputStream fis2 = new FileInputStream(file);
        stmt.setBinaryStream(4, fis2, (int)(file.length()));

        // execute INSERT SQL
        stmt.executeUpdate();

        // close statement
        stmt.close();
    }

    /**
     * If no row has ID 100, the UPDATE changes zero rows without raising an error.
     */
    void doUpdate(Connection con, String fileName)
        throws SQLException, IOException {
        // Password1 and Password2 match password1 and password2 because unquoted SQL identifiers
        // are case-insensitive.
        String updateSQL =
        "UPDATE " +
        "BlobRename" +
        " SET Password1 = ?, " +
        "Password2 = ? " +
        "WHERE ID = 100";
        log("execute : " + updateSQL);

        PreparedStatement stmt = con.prepareStatement(updateSQL);

        // set password1 to data from input FileInputStream
        File file = new File(fileName);
        // Both streams are opened before binding, one for each blob parameter.
        FileInputStream fis1 = new FileInputStream(file);
        FileInputStream fis2 = new FileInputStream(file);
        stmt.setBinaryStream(1, fis1, (int)(file.length()));
        // set password2 to data from input FileInputStream
        stmt.setBinaryStream(2, fis2, (int)(file.length()));

        // execute UPDATE SQL
        stmt.executeUpdate();

        // close statement
        stmt.close();
    }

    /**
     * args[0] is required; running with no argument throws ArrayIndexOutOfBoundsException before
     * any connection is made.
     */
    public static void main(String[] args) {
        String action = args[0];
        new BlobInsertUpdate().execute(action);
    }
}
