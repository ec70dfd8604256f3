/*
 * Reusable JDBC helper that inserts and reads binary and character column data described by
 * ColumnInfo entries, one row or many. connect() must run first because every database method
 * works on the shared m_connection and returns early while it is null. executeCommand picks exec,
 * insert or select from the SQL's leading word. insert rebinds one prepared statement per row,
 * drawing stream values from files and varying file names, strings and integers by row. select
 * binds scalar inputs, then select_a_row writes stream columns of each row to per-row files and
 * logs scalar ones. diff compares two files byte by byte and deletes the second when they match.
 */
package jdbc.clobs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

/*
* Column types used in ColumnInfo.getType():
*   0 - blob (file name), 1 - clob (file name), 2 - string,
*   3 - integer, 4 - date (set as integer)
*/
public class ClobUtil0 {
   /**
    * Shared by every database method; each one logs "Not connected" and returns while this is
    * null.
    */
   Connection m_connection = null;
   /**
    * Only trace() reads this flag; log() always prints.
    */
   boolean    m_trace      = false;
    
   void log(String s) {
       System.out.println(s);
   }
   void trace(String s) {
     if ( m_trace )
       this.log(s);
   }
   public void setTrace(boolean bTrace) {
       m_trace = bTrace;
   }
   
   /**
    * The leading word is matched case-sensitively at index 0, so "SELECT" or leading spaces run
    * exec, and update statements take the insert path. exec and insert repeat loopcount times,
    * while select runs once whatever loopcount is.
    */
   public void executeCommand(String sql, Vector in_columns, Vector out_columns, int multirow, int loopcount)
   		throws Exception {
       
       
       String cmd;

       if ( sql.indexOf("select")==0)
		cmd = "select";
	else if ( sql.indexOf("insert")==0)
		cmd = "insert";
	else if ( sql.indexOf("update")==0)
		cmd = "insert";
	else
		cmd = "exec";

     if ( cmd.equals("exec") ) {
         for (int i=0;i<loopcount;i++) 
           this.exec(sql);
     } else	if ( cmd.equals("insert") ) {
        for (int i=0;i<loopcount;i++) 
          this.insert(sql,in_columns, multirow);
     } else if ( cmd.equals("select") ) {
          this.select(sql, in_columns, out_columns);
     }
     
     // "OK" is logged even when the chosen method returned early because no connection was open.
     log("OK");
     
   } // end executeCommand
   
   void exec(String sql) throws SQLException {
   	
	if ( m_connection==null) {
		log("Not connected");
		return;
	}
	
       log("Executing: " + sql);
       Statement stmt = m_connection.createStatement();
       stmt.executeUpdate(sql);
       stmt.close();
   }
   /*
   * @param sql - sql statement
   * @param in_columns - vector of ColumnInfo
   * @param  multirow - number of rows to be inserted
   *
   */
   void insert(String sql, Vector in_columns, int multirow) 
   		    throws SQLException, IOException {
	   
	if ( m_connection==null) {
		log("Not connected");
		return;
	}
	   
	log("Executing insert: " + sql);
      
	log("Preparing the statement");
	
	// One prepared statement serves all rows; each row rebinds every parameter before its own
	// executeUpdate.
	PreparedStatement stmt = m_connection.prepareStatement(sql);
	
	for (int row=0;row<multirow;row++) {
		log("==== Inserting row " + (row+1));
		this.insert_a_row(stmt, in_columns,row,multirow);
	}
	
	log("Calling stmt.close()");
	stmt.close();
	
   }
   
   
   /*
   * insert a row to the table
   * Parameters:
   *   stmt   - PreparedStatement
   *   in_columns  -  array of input columns, with bindings
   */
   void insert_a_row(PreparedStatement stmt, Vector in_columns, int rowno, int multirow) throws SQLException, IOException{
	   // Holds the file streams opened for this row so they can be closed after the update.
	   Vector streams = new Vector();
	   
	  
	   // Parameter indexes are 1-based and follow vector order, so the i-th ColumnInfo binds the
	   // i-th placeholder.
	   for (int i=1;i<=in_columns.size();i++) {
	       ColumnInfo f = (ColumnInfo) in_columns.elementAt(i-1);
	       String value = f.getValue();
               switch (f.getType()) {
                case ColumnInfo.BLOB: // blob
               case ColumnInfo.CLOB: // clob
                {
                            File file = new File(value);
                            // When the named file is missing and several rows are inserted, a
                            // per-row file is tried: "doc.txt" on row index 2 becomes "doc.txt_3".
                            if ( !file.exists() && multirow>1) 
                            	 file = new File(value+"_"+String.valueOf(rowno+1));
                            if ( !file.exists() )
                                throw new IOException("File does not exist:"+file.getName() );
                            InputStream fis = new BufferedInputStream(new FileInputStream(file));
                            streams.addElement(fis);
                            long f_length = file.length();
                            if ( f.getType()==ColumnInfo.BLOB ) {
                                log("Calling setBinaryStream=" + value);
                                stmt.setBinaryStream(i,fis,(int) f_length);
                            } else {
							String codepage = f.getCP();
                                log("Calling setCharacterStream=" + value);
                                // The decoding codepage comes from the column descriptor rather
                                // than a global setting.
                                Reader in_reader = new InputStreamReader(fis, codepage);
                                // The length given is the char count of the decoded text, not the
                                // byte count, which differs for multibyte codepages.
                                StringBuilder sb = new StringBuilder();
                                char[] buf = new char[8192];
                                int n;
                                while ( (n = in_reader.read(buf)) != -1 ) {
                                    sb.append(buf, 0, n);
                                }
                                stmt.setCharacterStream(i,new StringReader(sb.toString()),sb.length());
                            }
                            break;
                }
                case ColumnInfo.STRING: // string
                {
                	String strVal = value;
                	// With several rows the 0-based row index is appended so values differ, e.g.
                	// "name0", "name1"; a single row keeps the value unchanged.
                	if ( multirow>1) 
                		strVal += String.valueOf(rowno);
                	log("Calling setString=" + strVal);
                	stmt.setString(i,strVal);
                	break;
                }
                
                case ColumnInfo.INT: // integer
                case 4: // date
                    // Integer columns get the row index added, so "100" on row index 3 binds 103;
                    // date columns (type 4) bind the same parsed value on every row. A non-numeric
                    // value throws NumberFormatException before any update runs.
                    int intVal = Integer.parseInt(value);
                    if ( f.getType() == ColumnInfo.INT ) 
                        intVal += rowno;  // increase value 
                    log("Calling setInt=" + intVal);
                    stmt.setInt(i,intVal);
                    break;
           }
    	} // end for
	log("Calling executeUpdate()");
    	// The streams opened for this row are closed once the update has run.
    	try {
    	    stmt.executeUpdate();
    	} finally {
    	    // Running in finally releases the streams even when executeUpdate throws.
    	    for (int s=0;s<streams.size();s++)
    	        ((InputStream) streams.elementAt(s)).close();
    	}
   }
   
   
   /*
   * Print the metadata 
   */
   void printMetadata(PreparedStatement stmt) throws SQLException {
   // Prints each column's name with a short type label; codes not listed print as "T" plus the
   // number, e.g. "T93" for a code of 93.
   ResultSetMetaData mdata = stmt.getMetaData();
   int cols = mdata.getColumnCount();
   for (int cl=1;cl<=cols;cl++) {
       String type;
       switch (mdata.getColumnType(cl)) {
       case Types.BIT :
       	type = "BIT";
       	break;
       case Types.BLOB :
       case Types.LONGVARBINARY :
       	type = "BLOB";
       	break;
       case Types.CLOB :
       case Types.LONGVARCHAR :
       	type = "CLOB";
       	break;
       case Types.VARCHAR :
       case Types.CHAR :
       	type = "STRING";
       	break;
       case Types.INTEGER :
       	type = "INTEGER";
       	break;
       case Types.FLOAT :
       case Types.DOUBLE :
       	type = "FLOAT";
       	break;
       case Types.DATE :
       	type = "DATE";
       	break;
       default :
       	type = "T" + mdata.getColumnType(cl);
       	break;
       }
       log(mdata.getColumnName(cl) + "=" + type);
   }
   
   }
   
   /*
   *
   * @param sql  : - sql statement
   * @param in_columns : - array of input columns
   * @param out_columns : - array of out columns
   * Description:
   *   Binds the input columns, runs the select and prints each row's out columns
   */
   void select(String sql, Vector in_columns, Vector out_columns) 
   		    throws SQLException, IOException {
	   
	 if ( m_connection==null) {
		log("Not connected");
		return;
	}
	   
	   log("execute select: " + sql);
	   
	   // Output columns decide what is fetched, so an empty vector returns before the statement is
	   // even prepared.
	   if ( out_columns.size()==0) {
		log("out columns  not specified");
		return;
	   }
	   
	   PreparedStatement stmt=m_connection.prepareStatement(sql);
	   
   	    // Set the value of the parameters
	   for (int i=1;i<=in_columns.size();i++) {
	       ColumnInfo f = (ColumnInfo) in_columns.elementAt(i-1);
	       String value = f.getValue();
	      
	       switch (f.getType()) {
	        case ColumnInfo.BLOB: // blob
	       case ColumnInfo.CLOB: // clob
           {
		    // stream columns are not bound here
               break;
           }
           case 4: // date
	       case ColumnInfo.INT: { // integer
		       int intVal = Integer.parseInt(value);
		       log("Calling setInt=" + intVal);
		       stmt.setInt(i, intVal);
		       break;
	       }
	       case ColumnInfo.STRING: // string
           {
		     String strVal = value;
		     log("Calling setString=" + strVal);
		     stmt.setString(i,strVal);
		     break;
	       }
           default:
		      break;
		} // end switch
	   } // end for
	   
       // Rows are numbered from 1 as they are fetched and handed to select_a_row.
       ResultSet rs  = stmt.executeQuery();
	int row = 0;
       while ( rs.next())  {
       	row ++;
       	this.select_a_row(rs, out_columns,row);
	   }
      	stmt.close();
 } // end select method
   
   
   
   /*
   * Parameter:
   * rs   : ResultSet object
   * out_columns  : array of out columns
   * rowno : row number
   * 
   * description:
   * Get a row from the ResultSet, print to the output
   * 
   */
   void select_a_row(ResultSet rs, Vector out_columns, int rowno) 
       throws SQLException, IOException {
	  
	   log("select row=" + rowno);
	   
   	  // The n-th ColumnInfo reads result column n, and for stream columns its value names the
   	  // output file.
   	  for (int col=1;col<=out_columns.size();col++) {
   	  	
   	  	 ColumnInfo fi = (ColumnInfo) out_columns.elementAt(col-1);
   	  	 String value = fi.getValue();
   	  	 switch (fi.getType()) {
   	  	 case ColumnInfo.BLOB: // blob
   	  	case ColumnInfo.CLOB: // clob
   	  	{
	   	    File f = new File(value);
	   	    // Row 1 writes to the named file; later rows add a suffix, so "out.bin" on row 3
	   	    // becomes "out.bin_3".
	   	    if ( rowno>1)
	   	   	 f = new File(value + "_" + rowno);
	   	    OutputStream fos = new BufferedOutputStream(new FileOutputStream(f));
	   	    
	   	    if ( fi.getType()==ColumnInfo.BLOB) {
	   	   	  log("call getBinaryString()=" + f.getName());
		    InputStream is = rs.getBinaryStream(col);
		    int ch = 0;
		    while ( is!=null && (ch=is.read())!=-1) {
			   fos.write(ch);
	          }
	          if ( is!=null )
	              is.close();
	          
                   } else {    
                   	String codepage = fi.getCP();
                   	log("call getCharacterStream()" + f.getName());
		    Reader rdr =  rs.getCharacterStream(col);
		    // Closing the writer flushes the encoded text and also closes the underlying stream.
		    Writer wtr = new OutputStreamWriter(fos, codepage); 
		    int ch = 0;
		    while ( rdr!=null && (ch=rdr.read())>=0) {
			    wtr.write(ch);
	          } // end while
	          wtr.close();
	          if ( rdr!=null )
	              rdr.close();
          }  // end if the blob/clob
          
          fos.close();
   	    // The logged length is the byte size on disk after encoding, not a character count.
   	    log("Length = " + f.length());
   		 break;
   	} // end case of blob/clob
   	 
   	case ColumnInfo.STRING: // string
   	{
   	  // String and integer values are only logged, never written to a file.
   	  String strVal = rs.getString(col);
   	  log("call getString=" + strVal);
   	  break;
   	}
   	
   	case 4: // date
   	case ColumnInfo.INT: { // integer
   	  int intVal = rs.getInt(col);
   	  log("call getInt=" + intVal);
   	  break;
   	}
   	 
   } // end switch
   } // end for
   
   } // end select_a_row
   
   
   /**
    * Builds the URL from host and port with a fixed database name; any missing host, port, user or
    * passwd property falls back to the default given here.
    */
   void connect(Properties p) throws Exception {
   	String host = p.getProperty("host", "localhost");
   	String port = p.getProperty("port", "6772");
   	
   	String url = "jdbc:datadirect:openedge://"+host+":"+port+";databaseName=mydb";
   	
   	String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
   	
   	String user = p.getProperty("user","dbuser");
   	String passwd = p.getProperty("passwd","xxx");
   	
       try {
       Class.forName(driver);
       m_connection = DriverManager.getConnection(url, user, passwd);
       } catch (ClassNotFoundException e) {
           log("cannot load driver: " + e.getMessage());
           return;
     }
   }
   
   void disconnect() throws SQLException {
   	if ( m_connection!=null) {
   		m_connection.close();
   		// Resetting to null lets repeated disconnect() calls do nothing and lets the other methods
   		// detect the closed state.
   		m_connection = null;
   	}
   }
   
   void commit() throws SQLException {
       if ( m_connection!=null) {
       	// JDBC rejects commit() and rollback() in auto-commit mode, so these throw SQLException
       	// unless setAutoCommit turned it off first.
       	m_connection.commit();
       	log("commit transaction");
       }
   }
   void rollback() throws SQLException {
       if ( m_connection!=null) {
       	log("Rollback transaction");
       	m_connection.rollback();
       }
   }
   
   void setAutoCommit(String auto) throws SQLException{
       if ( m_connection!=null) {
       	// Only the exact string "true" enables auto-commit; "TRUE" or "yes" disables it.
       	boolean bAuto = auto.equals("true");
       	m_connection.setAutoCommit(bAuto);
       	log("AutoCommit set to " + bAuto);
       }
   }
   
   // diff two files; the second file is deleted when they are equal
   void diff(String fn1, String fn2) throws IOException {
       log("diffing " + fn1 + " " + fn2);
       
       File f1 = new File(fn1);
       File f2 = new File(fn2);
       if ( !f1.exists()) {
       	log(fn1 + " does not exist");
       	return;
       }
       if ( !f2.exists()) {
       	log(fn2 + " does not exist");
       	return;
       }
       
       long len1 = f1.length();
       long len2 = f2.length();
       
       // A size mismatch ends the check early and keeps both files.
       if ( len1!=len2 ) {
       	log(fn1 + " " + fn2 + " has different size");
       	return;
       }
       
       BufferedInputStream is1 = new BufferedInputStream( new FileInputStream(f1));
       BufferedInputStream is2 = new BufferedInputStream (new FileInputStream(f2));	
       
       long i = 0;
       // i keeps its value after the loop: a mismatch breaks with i below len1, while a full match
       // leaves i equal to len1.
       for (i=0;i<len1;i++) {
       	  int ch1 = is1.read();
       	  int ch2 = is2.read();
       	  if ( ch1!=ch2 ) {
       	  	log("DIFF: at offset " + i +  "   0x" + Integer.toHexString(ch1) + " != 0x" + Integer.toHexString(ch2));
       	  	break;
       	 }
       }
       is1.close();
       is2.close();
       
       // On a full match the second file is deleted; two empty files also count as equal because
       // the loop never runs.
       if ( i==len1) {
       	log("No difference");
       	f2.delete();
       }
}

}
