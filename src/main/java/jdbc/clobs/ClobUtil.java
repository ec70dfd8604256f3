/*
 * Command-line tool that copies a file's contents into a database column, or a column's value into
 * a file, over JDBC. main reads key=value arguments and picks a command from the SQL unless cmd is
 * given. It opens one auto-commit connection and runs exec, insert or select loopcount times
 * before closing. insert binds the file to parameter 1, as raw bytes or as decoded text. select
 * writes column 1 of the first row to outfile, copied raw or re-encoded in the chosen codepage.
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
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ClobUtil {
   public static void main(String argv[]) {
     String  user    = "dbuser";
     String  passwd  = "xxx";
     String  port    = "6772";
     String  dbname  = "mydb";
     String  host    = "localhost";
     String  cmd     = null;
     String  sql     = null;
     String  codepage = null;
     // The DRIVER system property supplies the driver class when set, and a driver=... argument
     // overrides either.
     String  driver = System.getProperty("DRIVER", "com.progress.sql.jdbc.JdbcProgressDriver");
     // in/out file
     String  infile = "infile.dat";
     String  outfile = "outfile.dat";
     String  isblob = "false";
     int loopcount = 1;

     // Each argument is split at its first '='; a repeated key overwrites the earlier value.
     // Usage() ends the process, so an argument without '=' never reaches the substring calls.
     for (int i=0;i<argv.length;i++) {
         String param = argv[i];
         int  idx     = param.indexOf('=');
         if (idx==-1) {
            System.out.println("Invalid arguments" + param);
            Usage();
         }
         String value = param.substring(idx+1);
         param        = param.substring(0,idx);
         if ( param.equals("user")) {
           user = value;
         } else if ( param.equals("passwd")) {
           passwd = value;
         } else if ( param.equals("port")) {
           port = value;
         } else if ( param.equals("host")) {
           host = value;
         } else if ( param.equals("dbname")) {
           dbname = value;
         } else if ( param.equals("cmd")) {
           cmd = value;
         } else if ( param.equals("sql")) {
           sql = value;
         } else if ( param.equals("cp")) {
           codepage = value;
         } else if ( param.equals("driver")) {
           driver = value;
         } else if ( param.equals("infile")) {
           infile = value;
         } else if ( param.equals("outfile")) {
           outfile = value;
         } else if ( param.equals("isblob")) {
           isblob = value;
         } else if ( param.equals("loop")) {
           // A non-numeric loop value throws NumberFormatException, which none of the catch blocks
           // below handles.
           loopcount = Integer.parseInt(value);
         } else {
            System.out.println("Invalid arguments " + param);
            Usage();
         }
     } // end for
     
     if ( sql==null) {
       log("sql cannot be null");
       Usage();
     }

     // The leading word is matched case-sensitively at index 0: "select * from t" gives select,
     // while "SELECT ..." or a leading space falls through to exec. An update statement also takes
     // the insert path, so its first parameter is bound from infile.
     if ( cmd ==null) {
       		if ( sql.indexOf("select")==0)
		cmd = "select";
	else if ( sql.indexOf("insert")==0)
		cmd = "insert";
	else if ( sql.indexOf("update")==0)
		cmd = "insert";
	else
		cmd = "exec";
     }

     // A URL system property replaces the whole URL built from host and port.
     String  url = System.getProperty("URL", "jdbc:JdbcProgress:T:" + host + ":" + port + ":default");
     try {
       Class.forName(driver);
       Connection connection = DriverManager.getConnection(url, user, passwd);
       // With auto-commit on, each statement commits as it runs, so exec() never reaches its
       // commit() call from here.
       connection.setAutoCommit(true);
       if ( cmd.equals("exec") ) {
         // Each iteration repeats the whole operation: insert reopens and rereads infile, and
         // select recreates outfile, so after loop=3 the file holds only the last fetch.
         for (int i=0;i<loopcount;i++) {
         exec(connection,sql);
         }
       } else	if ( cmd.equals("insert") ) {
        for (int i=0;i<loopcount;i++) {
		insert(connection,sql,isblob,infile,codepage);
        }
       } else if ( cmd.equals("select") ) {
        for (int i=0;i<loopcount;i++) {
		select(connection,sql,isblob,outfile,codepage);
        }
       } else {
         log("Invalid command: " + cmd);
         Usage();
       }

       connection.close();
       log("OK");
     } catch (SQLException e) {
           log(e.getMessage());
     } catch (IOException e) {
           log(e.getMessage());
     } catch (ClassNotFoundException e) {
           log("cannot load driver: " + e.getMessage());
           return;
     } 
     
   } // end main 
   
   /**
    * Prints the accepted keys and exits with status 1; callers depend on it never returning.
    */
   static void Usage() {
       System.out.println(
       "Usage: \n" +
       "\t" + "sql=<sql>      :  required" + "\n" +
       "\t" + "cp=<codepage>  :  such as utf-8,iso8859-1,GB2312,BIG5, if not given, default to null"  + "\n" +
       "\t" + "user=<user>    : default to dbuser" + "\n" +
       "\t" + "passwd=<passwd> : default to xxx"   + "\n" +
       "\t" + "port=<port>    : default to 6772"  + "\n" +
       "\t" + "host=<host>    : default to localhost" + "\n" +
       "\t" + "cmd=<command>  : default based on first word of SQL" + "\n" +
       "\t" + "infile=<input> : default to infile.dat"   + "\n" +
       "\t" + "outfile=<output> : default to outfile.dat"   + "\n" +
       "\t" + "isblob=true|false : default to false" + "\n" +
       "\t" + "loop=<loopcount> : default to 1" + "\n" 
        );
       System.exit(1);
   }
   
   /**
    * Runs a statement that returns no result set through a plain Statement.
    */
   static void exec(Connection connection, String sql) throws SQLException {
       Statement stmt = connection.createStatement();
       log("Executing: " + sql);
       stmt.executeUpdate(sql);
       // commit() is only called when auto-commit is off, since JDBC forbids it otherwise.
       if (!connection.getAutoCommit())
         connection.commit();
       stmt.close();
   }
   
   static void log(String s) {
     System.out.println(s);
   }
   
   /**
    * Binds infile's contents to parameter 1 of the prepared SQL and runs it once, so the SQL needs
    * at least one placeholder.
    */
   static void insert(Connection connection, String sql, String isblob, String infile, String codepage)
   		    throws SQLException, IOException {
	   log("Executing insert: " + sql);
	   PreparedStatement stmt = connection.prepareStatement(sql);
	   File file = new File(infile);
	   FileInputStream fis = new FileInputStream(file);
	   // The length is a byte count cast to int; a file over 2 GB overflows the cast. For
	   // character data the text is read first and its char count is passed instead.
	   long f_length = file.length();
	   // Only the exact string "true" selects binary binding; any other isblob value binds decoded
	   // text.
	   if ( isblob.equals("true") ) {
		stmt.setBinaryStream(1,fis,(int) f_length);
	   } else {
		// no codepage given: use the platform default
		Reader in_reader = (codepage == null) ? new InputStreamReader(fis) : new InputStreamReader(fis, codepage);
		// The whole file is decoded into memory so the char count is known before binding; a
		// 6-byte UTF-8 file holding two three-byte characters is bound with length 2.
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ( (n = in_reader.read(buf)) != -1 ) {
			sb.append(buf, 0, n);
		}
		in_reader.close();
		stmt.setCharacterStream(1,new StringReader(sb.toString()),sb.length());
	   }
       		stmt.executeUpdate();
       		// fis is closed only after executeUpdate because the driver may read the bound stream
       		// while the statement runs.
       		fis.close();
       		stmt.close();
   }
   
   /**
    * Only column 1 of the first row is written; with no rows outfile is neither created nor
    * truncated.
    */
   static void select(Connection connection, String sql, String isblob, String  outfile, String codepage) 
   		    throws SQLException, IOException {
	   log("execute select: " + sql);
	   Statement stmt = connection.createStatement();
	   ResultSet rs = stmt.executeQuery(sql);
	   if ( rs.next() ) {
		// get data;
	    	File f = new File(outfile);
		FileOutputStream fos = new FileOutputStream(f);
		if ( isblob.equals("true") ) {
			InputStream is = rs.getBinaryStream(1);
			int ch = 0;
			// A null stream stands for an SQL NULL value and leaves outfile empty.
			while ( is!=null && (ch=is.read())!=-1) {
				fos.write(ch);
			}
			if ( is!=null )
				is.close();
			fos.close();
		} else {
			// use codepage, or the platform default if none given
			Reader rdr =  rs.getCharacterStream(1);
			// Characters are re-encoded with this codepage on output, so the file's bytes can
			// differ from the inserted file when another codepage was used there.
			Writer wtr = (codepage == null) ? new OutputStreamWriter(fos) : new OutputStreamWriter(fos, codepage);
			int ch = 0;
			while ( rdr!=null && (ch=rdr.read())>=0) {
				wtr.write(ch);
			}
			// Closing the writer flushes its buffered bytes and also closes fos.
			wtr.close();
			if ( rdr!=null )
				rdr.close();
		}
      	    }
	    stmt.close();
   }
   
   
}
