/*
 * Runs one of four statements against a table in schema PUB, chosen by the first command-line
 * argument, on a connection configured by Common.getList(). The table is assumed to end with a
 * character large-object column. main builds the statement text and hands the PreparedStatement to
 * doInsert, doUpdate, doDelete or doSelect. Inserts and updates stream that column from local .txt
 * files, and selects write it back to numbered .txt files. Each do* method reports its own errors,
 * so main always commits afterwards.
 */
package jdbc.sqlide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import jdbc.Common.Common;

class clobt {

    /**
     * Prints every column except the last, tab-separated, one line per row. It writes the last
     * column of row i, read as a Clob, to newclobdata<i>.txt. For example, the third row goes to
     * newclobdata3.txt.
     */
    public static void doSelect(PreparedStatement pstmt) {
        String ClobFileName = "";
        File ofile = null;
        FileOutputStream fos = null;
        Writer wtr = null;
        Reader rdr = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int columntotal = 0;
        int ch = 0;
        int i = 1;
        int localType = 0;
        String localString = "";

        try {
            rs = pstmt.executeQuery();
            rsmd = rs.getMetaData();
            columntotal = rsmd.getColumnCount();
            while (rs.next()) {
                for (int j = 1; j <= columntotal; j++) {
                    // Only the last column is treated as the CLOB. All earlier columns are printed
                    // as text.
                    if (j != columntotal) {
                        localType = rsmd.getColumnType(j);
                        if (localType == Types.TIMESTAMP) {
                            Timestamp tsObj = rs.getTimestamp(j);
                            String tsString = String.valueOf(tsObj);
                            int length = tsString.length();
                            // A Timestamp string of 21 characters has one fraction digit, such as
                            // ".5". Adding "00" prints it as ".500". Other lengths print as
                            // returned.
                            if (length == 21)
                                localString = tsString + "00";
                            else
                                localString = tsString;
                        } else
                            localString = rs.getString(j);
                        System.out.print(localString + "\t");
                    }
                    else {
                        ClobFileName = "newclobdata" + Integer.toString(i) + ".txt" ;
                        ofile = new File(ClobFileName);
                        fos = new FileOutputStream(ofile);
                        Clob cl = rs.getClob(j);
                        int nc =1;
                        // getSubString uses 1-based positions, so (1, length) takes the whole
                        // value. A SQL NULL becomes an empty string, and an empty file is still
                        // written.
                        String scl = (cl == null) ? "" : cl.getSubString(1,(int) cl.length());
                        // getBytes encodes with the platform default charset, so the output file's
                        // encoding depends on the JVM running it.
                        fos.write(scl.getBytes());
                        fos.flush();
                        fos.close();
                        fos = null;
                        ofile = null;
                        cl = null;
                    }
                }
                System.out.println();
                // i is the 1-based row counter used only in the output file names.
                i++;
            }

            rs.close();
        } catch (IOException ioEx) {
            System.out.println(ioEx.getMessage());
            System.out.println("FAILED");
        } catch (SQLException e1) {
            System.out.println(e1.getMessage());
            System.out.println("SQLState=" + e1.getSQLState());
            System.out.println("ErrorCode=" + e1.getErrorCode());
        } catch (Exception e2) {
            System.out.println(e2);
        }
    }

    /**
     * Inserts three rows whose first parameter takes the values 1, 2 and 3. The character column
     * of row i is read from clobdata<i>.txt.
     */
    public static void doInsert(PreparedStatement pstmt) {

        String ClobFileName = "";
        File ifile = null;
        FileInputStream fis = null;
        Reader isr = null;
        BigDecimal decimal_setty = null;

        try {
            for(int i = 1; i <= 3; i++) {
                pstmt.setInt(1, i);
                pstmt.setString(2, "SQL" + Integer.toString(i));
                decimal_setty = new BigDecimal("1234.23456");
                pstmt.setBigDecimal(3, decimal_setty);
                pstmt.setBoolean(4, false);
                // These three strings are converted by the TO_DATE, TO_TIMESTAMP and
                // TO_TIMESTAMP_TZ calls in the INSERT text, not by JDBC.
                pstmt.setString(5, "2005-04-11");
                pstmt.setString(6, "2005-04-11 10:25:25");
                pstmt.setString(7, "2005-04-11 10:25:25.000-07:00");
                ClobFileName = "clobdata" + Integer.toString(i) + ".txt" ;
                ifile = new File(ClobFileName);
                fis = new FileInputStream(ifile);
                // The reader decodes with the platform default charset.
                isr = new InputStreamReader(fis);
                // The length passed is the file size in bytes, cast to int. That equals the
                // character count only when each character is one byte.
                pstmt.setCharacterStream(8, isr, (int) ifile.length());
                System.out.println("executeUpdate");
                // The reader is consumed while this statement executes, so it is closed only
                // afterwards. A failure stops the loop, and main still commits the rows already
                // inserted.
                pstmt.executeUpdate();
                isr.close();
                fis.close();
            }

            System.out.println("Finish inserting");
        } catch (IOException ioEx) {
            System.out.println(ioEx.getMessage());
            System.out.println("FAILED");
        } catch (SQLException e1) {
            System.out.println(e1.getMessage());
            System.out.println("SQLState=" + e1.getSQLState());
            System.out.println("ErrorCode=" + e1.getErrorCode());
        } catch (Exception e2) {
            System.out.println(e2);
        }
    }

    /**
     * Sets cchar, cnum and cclob on the row whose cint is 2. The character data is read from
     * clobupdate.txt.
     */
    public static void doUpdate(PreparedStatement pstmt) {

        String ClobFileName = "clobupdate.txt" ;
        File ifile = null;
        FileInputStream fis = null;
        Reader isr = null;
        BigDecimal decimal_setty = null;

        try {
            pstmt.setString(1, "SQLUPDATE");
            decimal_setty = new BigDecimal("1000.00009");
            pstmt.setBigDecimal(2, decimal_setty);
            ifile = new File(ClobFileName);
            fis = new FileInputStream(ifile);
            isr = new InputStreamReader(fis);
            pstmt.setCharacterStream(3, isr, (int) ifile.length());
            // Binds the WHERE cint = ? key, which comes after the three SET parameters.
            pstmt.setInt(4, 2);
            System.out.println("executeUpdate");
            pstmt.executeUpdate();
            isr.close();
            fis.close();
            System.out.println("Finish inserting");
        } catch (IOException ioEx) {
            System.out.println(ioEx.getMessage());
            System.out.println("FAILED");
        } catch (SQLException e1) {
            System.out.println(e1.getMessage());
            System.out.println("SQLState=" + e1.getSQLState());
            System.out.println("ErrorCode=" + e1.getErrorCode());
        } catch (Exception e2) {
            System.out.println(e2);
        }
    }

    /**
     * Deletes the row whose cint is 3.
     */
    public static void doDelete(PreparedStatement pstmt) {

        try {
            pstmt.setInt(1, 3);
            System.out.println("executeUpdate");
            pstmt.executeUpdate();
            System.out.println("Finish deleting");
        } catch (SQLException e1) {
            System.out.println(e1.getMessage());
            System.out.println("SQLState=" + e1.getSQLState());
            System.out.println("ErrorCode=" + e1.getErrorCode());
        } catch (Exception e2) {
            System.out.println(e2);
        }
    }

    /**
     * Takes the task and the table name from the first two arguments. An empty value prints the
     * help text and exits with status 1.
     */
    public static void main(String[] argv) {

        String task = "" ;
        String table = "" ;
        String SQLStmt = "" ;
        PreparedStatement pstmt = null ;
        String helptxt = "Example to run: java jdbc.sqlide.clobt <select>/<insert>/<update>/<delete>" ;

        task = argv[0] ;
        if (task.equals("")) {
            System.out.println(helptxt) ;
            System.out.println("No task specified!!!") ;
            System.exit(1) ;
        }

        table = argv[1] ;
        if (table.equals("")) {
            System.out.println(helptxt) ;
            System.out.println("No table specified!!!") ;
            System.exit(1) ;
        }

        try {
            // Array positions 0 to 3 hold the driver class, URL, user and password.
            String [] strArr = Common.getList() ;
            String driver = strArr[0]; // JDBC Connection Info
            String url = strArr[1];
            String user = strArr[2];
            String passwd = strArr[3];

            Class.forName(driver);

            Connection con = DriverManager.getConnection(url, user, passwd);
            // Auto-commit is off, so the single commit below is what makes the change permanent.
            con.setAutoCommit(false);
            System.out.println();
            if (task.equalsIgnoreCase("insert")) {
                SQLStmt = "INSERT into PUB." + table + " values (?,?,?,?, " +
                "TO_DATE(?), TO_TIMESTAMP(?), TO_TIMESTAMP_TZ(?), ?)" ;
                pstmt = con.prepareStatement(SQLStmt) ;
                doInsert(pstmt);
            }
            else if (task.equalsIgnoreCase("update")) {
                SQLStmt = "UPDATE PUB." + table +" SET cchar = ?, cnum = ?, " +
                " cclob = ? WHERE cint = ?" ;
                pstmt = con.prepareStatement(SQLStmt) ;
                doUpdate(pstmt);
            }
            else if (task.equalsIgnoreCase("delete")) {
                SQLStmt = "DELETE from PUB." + table + " where cint = ?" ;
                pstmt = con.prepareStatement(SQLStmt) ;
                doDelete(pstmt);
            }
            else {
                SQLStmt = "SELECT * from PUB." + table + " order by cint" ;
                pstmt = con.prepareStatement(SQLStmt) ;
                doSelect(pstmt) ;
            }

            // Reached even after a failure inside a do* method, because those methods catch their
            // own exceptions.
            pstmt.close() ;
            con.commit();
            con.close();
        } catch (SQLException sqlex) {
            System.out.println(sqlex.getMessage()) ;
            System.out.println( "SQLState=" + sqlex.getSQLState()) ;
            System.out.println( "ErrorCode=" + sqlex.getErrorCode()) ;
        } catch (Exception e) {
            e.printStackTrace() ;
            System.out.println(e.getMessage()) ;
        }
    }
}
