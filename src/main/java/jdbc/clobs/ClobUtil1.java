/*
 * Runs one SQL statement against a database from name=value command-line arguments, moving column
 * data between local files and BLOB/CLOB columns. main parses the arguments into connection
 * settings and two ordered ColumnInfo lists, one for bound input parameters and one for result
 * columns, then opens a connection and dispatches to exec, insert or select. insert binds each row
 * through insert_a_row, streaming files into one reused prepared statement, while select hands
 * each fetched row to select_a_row, which writes its columns out to files or the log. An
 * autocommit value of true keeps auto-commit on; false commits and rollback rolls back after the
 * command.
 */
package jdbc.clobs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Command-line test program for BLOB/CLOB columns through JDBC.
 */

public class ClobUtil1 {
   /**
    * Prints the accepted arguments and ends the JVM with status 1, so code after a call never
    * runs; main relies on this after an invalid argument, a missing sql or an unknown command.
    */
   static void Usage()
   {
       log("Usage: \n" +
           "\tsql=<sql>      :  required\n" +
           "\tcp=<codepage>  :  such as utf-8,iso8859-1,GB2312,BIG5, if not given, default to null\n" +
           "\tuser=<user>    : default to dbuser\n" +
           "\tpasswd=<passwd> : default to xxx\n" +
           "\tport=<port>    : default to 6772\n" +
           "\thost=<host>    : default to localhost\n" +
           "\tcmd=<command>  : default based on first word of SQL\n" +
           "\tblobin=<input>  : input blob file name\n" +
           "\tclobin=<input>  : input clob file name\n" +
           "\tintin=<input>  : input is int \n" +
           "\tstrin=<input>  : input is str \n" +
           "\tblobout=<output>  : output blob file name\n" +
           "\tclobout=<output>  : output clob file name\n" +
           "\tloop=<loopcount> : default to 1\n" +
           "\tautocommit=<true/false/rollback> : default to true\n"
           );
        System.exit(1);
   }

   /**
    * Pairs an argument's value with its kind: a file path for BLOB and CLOB, the literal text for
    * STRING and the decimal text for INT. Inside ClobUtil1 this nested class is the one the name
    * ColumnInfo refers to, and it carries no codepage, which is passed to insert and select
    * separately.
    */
   public static class ColumnInfo {
       public static final int BLOB=0;
       public static final int CLOB=1;
       public static final int STRING=2;
       public static final int INT=3;

       String m_value;
       int m_type;
       public ColumnInfo(String value,int type) {
           m_value = value;
           m_type = type;
       }
       public int getType() {return m_type;}
       public String getValue() {return m_value;}
   }
   /**
    * Anything not given keeps the default set here; the driver class comes from the DRIVER system
    * property unless a driver= argument overrides it.
    */
   public static void main(String[] args) {
        String user = "dbuser";
        String passwd = "xxx";
        String port = "6772";
        String dbname ="mydb";
        String host = "localhost";
        String cmd = null;
        String sql = null;
        String  codepage = null;
        String driver = System.getProperty("DRIVER","com.ddtek.jdbc.openedge.OpenEdgeDriver");
        String autocommit = "true";
        Vector in_columns = new Vector();
        Vector out_columns = new Vector();
        int multirow=1;
        int loopcount = 1;

        for (int i=0; i<args.length; i++) {
            String param = args[i];
            String value = null;
            // Splits at the first '=', so a value may itself contain '='; an argument without '='
            // keeps a null value and is matched by its whole text.
            int idx = param.indexOf('=');
            if (idx != -1) {
                value = param.substring(idx+1);
                param=param.substring(0,idx);
            }
            if (param.equals("user"))
                user = value;
            else if (param.equals("passwd"))
                passwd = value;
            else if (param.equals("port"))
                port = value;
            else if (param.equals("host"))
                host = value;
            else if (param.equals("dbname"))
                dbname = value;
            else if (param.equals("cmd"))
                cmd = value;
            else if (param.equals("sql"))
                sql = value;
            else if (param.equals("cp"))
                codepage = value;
            else if (param.equals("driver"))
                driver = value;
            else if (param.equals("autocommit"))
                autocommit = value;
            else if (param.indexOf("blobin") == 0)  {
                // Column arguments match by prefix, so blobin, blobin1 and blobin_x all add a BLOB
                // input, and their order fixes the parameter index: strin=a intin=5 blobin=f.bin
                // binds a to ?1, 5 to ?2 and f.bin to ?3.
                in_columns.addElement(new ColumnInfo(value,ColumnInfo.BLOB));
            }
            else if (param.indexOf("clobin") == 0)  {
                in_columns.addElement(new ColumnInfo(value,ColumnInfo.CLOB));
            }
            else if (param.indexOf("strin") == 0)  {
                in_columns.addElement(new ColumnInfo(value,ColumnInfo.STRING));
            }
            else if (param.indexOf("intin") == 0)  {
                in_columns.addElement(new ColumnInfo(value,ColumnInfo.INT));
            }
            else if (param.indexOf("blobout") == 0) {
                // Output columns likewise map by argument order to result columns 1, 2, 3 of the
                // select.
                out_columns.addElement(new ColumnInfo(value,ColumnInfo.BLOB));
            }
            else if (param.indexOf("clobout") == 0) {
                out_columns.addElement(new ColumnInfo(value,ColumnInfo.CLOB));
            }
            else if (param.indexOf("strout") == 0) {
                out_columns.addElement(new ColumnInfo(value,ColumnInfo.STRING));
            }
            else if (param.indexOf("intout") == 0) {
                out_columns.addElement(new ColumnInfo(value,ColumnInfo.INT));
            }
            else if (param.equals("multirow"))
            {
                // multirow makes one insert bind several rows through the same prepared statement,
                // whereas loop repeats the whole exec or insert command.
                multirow = Integer.parseInt(value);
            }
            else if (param.equals("loop"))
            {
                loopcount = Integer.parseInt(value);
            }
            else
            {
               log("Invalid arguments "+param);
               Usage();
            }
        }
        // sql is required for every command because the default command is chosen from its text.
        if (sql==null) {
           log("sql cannot be null");
           Usage();
        }
        if (cmd == null) {
           // The match is case-sensitive at position 0: select... selects, insert... and update...
           // both take the prepared-statement insert path because both bind in_columns, and
           // anything else, including SELECT..., runs as exec.
           if (sql.indexOf("select")==0)
               cmd = "select";
           else if (sql.indexOf("insert")==0)
               cmd = "insert";
           else if (sql.indexOf("update")==0) // update
               cmd = "insert";
           else
               cmd = "exec";
        }

        // Only host, port and dbname vary; with the defaults the URL points at localhost:6772 and
        // database mydb.
        String url = "jdbc:datadirect:openedge://"+host+":"+port+";databaseName="+dbname;

        try {
                 //Load the JDBC driver
           Class.forName(driver);

                 //Get a database connection
               Connection connection = DriverManager.getConnection(url,user, passwd);

               // Any value other than true, including false and rollback, turns auto-commit off so
               // the work stays open for the commit or rollback below.
               boolean bAuto = autocommit.equals("true");
               connection.setAutoCommit(bAuto);
               log("AutoCommit set to "+bAuto);
               if (cmd.equals("exec"))
               {
                   // Each pass creates and closes its own Statement.
                   for (int i=0;i<loopcount;i++)
                       exec(connection,sql);
               }
               else if (cmd.equals("insert"))
               {
                   for (int i=0;i<loopcount;i++)
                      insert(connection,sql,in_columns,codepage,multirow);
               }
               else if (cmd.equals("select"))
                   select(connection,sql,out_columns,codepage);
               else
               {
                  log("Invalid command: "+cmd);
                  Usage();
               }

               // With auto-commit off and a value other than false or rollback, neither branch
               // runs, so neither commit nor rollback is called before close.
               if (autocommit.equals("rollback")) {
                   connection.rollback();
                   log("Rollback transaction");
               }
               else if (autocommit.equals("false")) {
                   log("commit change");
                   connection.commit();
               }
               connection.close();
               log ("OK");
           }
           catch (SQLException e) {
               log(e.getMessage());
           }
           catch (IOException e) {
               log(e.getMessage());
           }
           catch (ClassNotFoundException e)
           {
             log("cannot load driver: "+e.getMessage());
             return;
           }
    }

    // execute sql statement.
    static void exec(Connection connection,String sql) throws SQLException
    {
        log("Executing: "+sql);
        Statement stmt = connection.createStatement();
        // executeUpdate throws SQLException if the text produces a result set, which main catches
        // and prints.
        stmt.executeUpdate(sql);
        stmt.close();
    }
    static void log(String s)
    {
        System.out.println(s);
    }

    /**
     * Decodes the whole file with codepage and returns the number of chars, not bytes: a UTF-8
     * file holding h, é, l, l, o is 6 bytes but yields 5. The reader is closed even when decoding
     * fails.
     */
    private static int countChars(File file, String codepage) throws IOException
    {
        Reader r = new InputStreamReader(new FileInputStream(file), codepage);
        try {
            int n = 0;
            int c;
            char[] buf = new char[8192];
            while ((c = r.read(buf)) != -1)
                n += c;
            return n;
        } finally {
            r.close();
        }
    }

    static void insert(Connection connection,String sql,
         Vector in_columns, String codepage,int multirow)
    throws SQLException, IOException
    {
       log("Executing insert: "+sql);
       log("Preparing the statement");
       // One prepared statement serves all multirow rows; each row rebinds every parameter before
       // it executes.
       PreparedStatement stmt = connection.prepareStatement(sql);

       // row is 0-based here and becomes rowno in insert_a_row, which offsets file names, strings
       // and ints by it.
       for (int row = 0; row < multirow; row++) {
           log("==== Inserting row "+(row+1));
           insert_a_row(stmt,in_columns,codepage,row,multirow);
       }
       log("Calling stmt.close()");
       stmt.close();
   }

   static void insert_a_row(PreparedStatement stmt,
         Vector in_columns, String codepage,int rowno,int multirow)
   throws SQLException, IOException
   {
       // Keeps this row's FileInputStreams open until executeUpdate has had the chance to read
       // them, after which the finally block closes them.
       Vector streams = new Vector();
       // i is the 1-based parameter index and one past the column's position in in_columns.
       for (int i = 1; i <= in_columns.size(); i++) {
            ColumnInfo f = (ColumnInfo)in_columns.elementAt(i-1);
            String value = f.getValue();
           switch (f.getType()) {
            case ColumnInfo.BLOB:
            case ColumnInfo.CLOB:
              {
                File file = new File(value);
                // With multirow above 1 a missing file falls back to a per-row name: doc.txt on
                // the second row (rowno 1) tries doc.txt_1; if the plain file exists it is bound
                // again for every row.
                if (file.exists()==false && multirow>1)
                    file = new File(value +"_"+String.valueOf(rowno));

                if (file.exists()==false)
                    throw new IOException("File does not exist:"+file.getName());

                FileInputStream fis = new FileInputStream(file);
                streams.addElement(fis);
                long f_length = file.length();
                if (f.getType()==ColumnInfo.BLOB) {
                    log("Calling setBinaryStream="+value);
                    // The byte length is cast to int, so the file size must fit in an int.
                    stmt.setBinaryStream(i, fis, (int) f_length);
                }
                else {
                    log("Calling setCharacterStream="+value);
                    // countChars opens the file through a second stream, so this reader over fis
                    // still starts at the file's first byte when the statement reads it.
                    Reader in_reader = new InputStreamReader(fis, codepage);
                    // The length passed is the number of characters decoded from the file with
                    // the codepage.
                    stmt.setCharacterStream(i, in_reader, countChars(file, codepage));
                }
                break;
              }
            case ColumnInfo.STRING:
              {
                String strVal = value;
                // Only with multirow above 1 is the 0-based row number appended: abc becomes abc0,
                // abc1 and abc2 for three rows.
                if (multirow>1) {
                    strVal += String.valueOf(rowno);
                }
                log("Calling setString="+strVal);
                stmt.setString(i,strVal);
                break;
              }
            case ColumnInfo.INT:
              {
                // The row number is always added, so intin=100 with multirow=3 gives 100, 101 and
                // 102, and a single row stays 100; non-numeric text throws NumberFormatException,
                // which main does not catch.
                int intVal = Integer.parseInt(value) + rowno;
                log("Calling setInt="+intVal);
                stmt.setInt(i,intVal);
                break;
              }
           }
       }
       log("Calling executeUpdate()");
       // The streams opened for this row are closed once the update has run.
       try {
           stmt.executeUpdate();
       } finally {
           for (int s = 0; s < streams.size(); s++)
               ((InputStream) streams.elementAt(s)).close();
       }
   }

    static void select(Connection connection,String sql,
         Vector out_columns, String codepage)
    throws SQLException, IOException
    {
        log("execute select: "+sql);
        // select needs at least one output column and ends the JVM with status -1 otherwise.
        if (out_columns.size()==0) {
            log("Please give the output column info");
            System.exit(-1);
        }
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery(sql);

        // row counts from 1, unlike the 0-based insert rows, and drives the output file names in
        // select_a_row.
        int row = 0;
        while (rs.next()) {
           row++;
           select_a_row(rs,out_columns,codepage,row);
        }
        stmt.close();
    }

    static void select_a_row(ResultSet rs,
         Vector out_columns, String codepage, int rowno)
    throws SQLException, IOException
    {
        log("select row="+rowno);
        for (int col = 1; col <= out_columns.size(); col++) {
            ColumnInfo fi = (ColumnInfo)out_columns.elementAt(col-1);
            String value = fi.getValue();
            switch (fi.getType())
            {
            case ColumnInfo.BLOB:
            case ColumnInfo.CLOB:
                {
                 File f = new File(value);
                      // The first row writes to the plain name and later rows add _rowno, giving
                      // out.bin, out.bin_2, out.bin_3; FileOutputStream replaces any existing
                      // file.
                      if (rowno>1)
                          f = new File(value +"_"+rowno);
                 FileOutputStream fos = new FileOutputStream(f);
                     if (fi.getType()==ColumnInfo.BLOB) {
                     log("call getBinaryString()="+f.getName());
                     // A NULL column gives a null stream here, and an empty file is written.
                     InputStream is = rs.getBinaryStream(col);
                     int ch = 0;
                     while (is != null && (ch = is.read()) != -1) {
                         fos.write(ch);
                     }
                     fos.close();
                     if (is != null)
                         is.close();

                 }
                 else  {
                     log("call getCharacterStream()"+f.getName());
                     Reader rdr = rs.getCharacterStream(col);
                     // Chars from the column are encoded with codepage into the file, and closing
                     // the writer also closes fos.
                     Writer wtr = new OutputStreamWriter(fos,codepage);
                     int ch = 0;
                     // A NULL column gives a null reader, leaving an empty file as in the BLOB
                     // case.
                     while (rdr != null && (ch = rdr.read()) >= 0) {
                       wtr.write(ch);
                     }
                     wtr.close();
                     if (rdr != null)
                         rdr.close();
                 }
                 // f.length is the byte count on disk, which for a CLOB depends on codepage and
                 // can differ from the column's char count.
                 log("Length = "+f.length());
                 break;
              }
            case ColumnInfo.STRING:
               {
                   // STRING and INT output columns are only printed; the value given with strout
                   // or intout is not used.
                   log("call getString="+rs.getString(col));
                   break;
               }
            case ColumnInfo.INT:
               {
                   log("call getInt="+rs.getInt(col));
                   break;
               }
          }
       }
    }
}
