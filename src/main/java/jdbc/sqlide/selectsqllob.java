package jdbc.sqlide;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import jdbc.Common.Common;

/* Name: selectsqllob.java
   Function: Read and execute sql statements from an text-based sql file.
   For each query to the sql file, generate two output files to 
   capture the LOB column content
*/

class selectsqllob
{
    /**
     * Like selectsql, but for query number N it also writes every BLOB value to blobfileN.bmp and
     * every CLOB value to clobfileN.txt.
     */
    public static void main (String [] argv)
    {
        String SQL_FILE = ""    ; //  Input sql file name

        if ( argv.length == 1 )
            SQL_FILE = argv[0] ;
        else
        {
            System.out.println("Usage: selectsqllob <procedure sqlfile>") ;
            System.exit(1);
        }
        try
        {
            java.sql.ResultSet rs = null ;
            java.sql.Statement stmt = null ;
            String [] strArr = Common.getList() ;
            String driver =  strArr[0]; // JDBC Connection Info
            String url    =  strArr[1] ;
            String user   =  strArr[2] ;
            String passwd =  strArr[3] ;
            String SQLStmt = "" ; //SQL statement after read from file
            String subSQL = ""  ; //Partial SQL statement could be empty
            String str = ""     ; //line read from file
            String localString = "" ;
            int localType = 0 ;
            int nquery = 0 ;    //Counting sql query

            Class.forName(driver);

            System.out.println("Start connection");
            java.sql.Connection con =
            java.sql.DriverManager.getConnection(url, user, passwd);
            System.out.println("connected to database.") ;
            con.setAutoCommit(false);
            stmt = con.createStatement();
            BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
            while ((str = in.readLine()) != null)
            {
                try
                {
                    subSQL = str.trim() ;
                        /*
                            The input sql file contains each sql statement
                            that could span multiple lines. Here make sure
                            to read all lines up until the separator ; into SQLStmt
                        */
                    if (subSQL.endsWith(";")){
                        // Counted before the query runs, so a failed query still takes its number
                        // and file names keep matching statement order.
                        nquery++;
                        subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
                        SQLStmt += subSQL ;
                        //Begin to process input sql
                        System.out.println(SQLStmt) ;
                        // Create files to capture LOB data
                        FileOutputStream bfos = new FileOutputStream("blobfile" + Integer.toString(nquery)+".bmp");
                        // Both files are created before the query runs, so a query that fails or
                        // returns no LOBs still leaves empty files.
                        FileOutputStream cfos = new FileOutputStream("clobfile" + Integer.toString(nquery)+".txt");
                        rs = stmt.executeQuery(SQLStmt);
                        ResultSetMetaData rsmd = rs.getMetaData() ;
                        int columnTotal = rsmd.getColumnCount() ;  // how many columns in select list
                        // Handle LOB data now.
                        while (rs.next()){
                            for (int j=1; j <= columnTotal; j++) {
                                localType = rsmd.getColumnType(j) ;
                                if (localType == Types.TIMESTAMP){
                                    // Pad a one-digit fraction of TIMESTAMP values to three digits
                                    Timestamp tsObj = rs.getTimestamp(j);
                                    String tsString = String.valueOf(tsObj);
                                    int length = tsString.length();
                                    // For example "2005-04-11 10:25:25.0" has 21 characters and
                                    // becomes "2005-04-11 10:25:25.000".
                                    if (length == 21)
                                        localString = tsString + "00";
                                    else
                                        localString = tsString;
                                }
                                else if (localType == Types.BLOB){
                                    Blob bl = rs.getBlob(j);
                                    // All BLOB values of every row and column are appended to one
                                    // file with no separator; a NULL adds nothing. The int cast
                                    // limits each value to under 2 GB.
                                    bfos.write(bl == null ? new byte[0] : bl.getBytes(1, (int) bl.length()));
                                    bfos.flush();
                                    bl = null;
                                }
                                else if (localType == Types.CLOB){
                                    Clob cl = rs.getClob(j);
                                    // getSubString positions are 1-based; a NULL CLOB adds nothing
                                    // to the file.
                                    String scl = (cl == null) ? "" : cl.getSubString(1, (int) cl.length());
                                    // Encoded with the platform default charset and appended with
                                    // no separator.
                                    cfos.write(scl.getBytes());
                                    cfos.flush();
                                    cl = null;
                                }
                                else
                                    localString = rs.getString(j);
                                System.out.print(localString + "\t") ;
                            }
                            System.out.println() ;
                        }
                        rs.close();
                        SQLStmt = "" ;
                        bfos.close();
                        cfos.close();
                    }else{
                        SQLStmt +=subSQL + " " ;        //to make a SQL stmt
                    }
                }
                catch (SQLException sql) {
                    System.out.println(sql.getMessage());
                    System.out.println(sql.getSQLState());
                    System.out.println(sql.getErrorCode());
                    // Drops the failed statement so the next one starts empty; reading continues.
                    SQLStmt = "" ;
                }
                catch (Exception e)        {
                    System.out.println(e);
                    SQLStmt = "" ;
                }
            }
            // Text after the last ';' line is never run.
            in.close();

            stmt.close();
            con.commit();
            con.close();
        } catch (SQLException sql) {
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
