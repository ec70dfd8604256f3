/*
 * Stores a file's bytes in a table's long-binary column, then reads the row back three ways:
 * getBytes, getBinaryStream and getAsciiStream. Each read writes what it gets to its own output
 * file through the inner filestore. The constructor opens the connection and statement that every
 * method shares. execute must run createtable and insertblob before the readers. insertblob also
 * sets the field len, which sizes the getAsciiStream buffer.
 */
package jdbc.datatypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81003 {
   private Connection con = null;
   private Statement stmt;
   private int testNo = 1;
   private byte[] b = null;
   private String blob_file;
   private long len = 0L;
   private int caseNo = 1;

   public tst81003(){
	// This overrides the field default; with caseNo it numbers the printed cases, here 81003 cases
	// 1 to 3.
	testNo = 81003;
     String[] list = Common.getList();
     String driver = list[0];
     String url = list[1];
     String username = list[2];
     String password = list[3];

     try {
       Class.forName(driver);
       con = DriverManager.getConnection(url,username,password);
       stmt = con.createStatement();
     }
     catch (Exception e) {
       System.out.println("General exception: "+e.getMessage());
       e.printStackTrace();
     }
   }

   public void execute(String b){
     try {
	blob_file = b;
      	createtable();
     	insertblob();

	// read using getBytes
	Common.printTestNo(caseNo++,testNo);
	Common.printTest("ResultSet","getBytes");
	readBlobWith_getBytes();
	System.out.println("Should be read in one operation");

	// read using getBinaryStream
	Common.printTestNo(caseNo++,testNo);
	Common.printTest("ResultSet","getBinaryStream");
	readBlobWith_getBinaryStream();
	System.out.println("Should be read in blocks");

	// read using getAsciiStream
	Common.printTestNo(caseNo++,testNo);
	Common.printTest("ResultSet","getAsciiStream");
	readBlobWith_getAsciiStream();
        System.out.println("Should read 2X 400000 blocks");
     } catch (Exception e){
	e.printStackTrace();
     }

   }

   public void createtable(){
      String table_crt_str = "create table sonictable (col1 varchar(64), col2 varchar(128), col3 varchar(24), col_blob lvarbinary)";


         try {
          System.out.println("dropping old table");
          // Dropping first lets each run start with an empty table; the error is ignored because
          // the table may not exist yet.
          stmt.execute("drop table sonictable ");
        } catch ( SQLException e) {
           System.out.println("could not drop table - table must not exist yet");
        }
        try {
           System.out.println("creating new test table");
           stmt.execute(table_crt_str);
         } catch (SQLException e) {
             System.out.println("error in table creation");

             e.printStackTrace();
         }
   }

   public void insertblob(){
        // Only one row is inserted per run, so each reader's single rs.next() lands on it.
        String insert_str = "insert into sonictable values('testone', 'testtwo', 'testthree', ?)";
	byte[] b = null;
	File f = null;
	FileInputStream fis = null;
	ByteArrayInputStream bis = null;
	int length=0;

	try {
		System.out.print("File: "+blob_file);
		f = new File(blob_file);
		// The length is kept in the field so readBlobWith_getAsciiStream can size its buffer to
		// the whole file; File.length gives 0 for a missing file.
		len = f.length();
		fis = new FileInputStream(f);
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}
        try {
           System.out.println(" is "+len+" bytes in length");
	   PreparedStatement pstmt = con.prepareStatement(insert_str);
           pstmt.setBinaryStream(1,fis, (int) len);
	   pstmt.executeUpdate();
	   pstmt.close();
	 }catch (SQLException sqe) {
         System.out.println("error in insertion: "+sqe.getMessage());
   	 }
   }

   public void readBlobWith_getAsciiStream(){
   	String select_str = "select col1, col2, col3, col_blob from sonictable";
	InputStream is = null;
	byte[] buf = null;
	filestore fs = new filestore("blob_getAscii.out");
	System.out.println("Output of getAsciiStream() is in file blob_getAsciiStream.out");
        int qty = 0;
	System.out.println("Will make a buffer "+len+" bytes long");
	// The buffer is as long as the whole file, so a single read may return the entire blob; for an
	// 800000-byte file, each read returns at most 800000 bytes.
	buf = new byte[(int)len];
	try {
	ResultSet rs = stmt.executeQuery(select_str);

	// The return value is not checked; the row comes from insertblob.
	rs.next();
	is = rs.getAsciiStream("col_blob");

	// read returns -1 at end of stream; passing qty writes only the bytes filled by this read, so
	// a short read does not copy stale bytes left in the buffer.
	while ((qty = is.read(buf)) != -1){
		System.out.println("InputStream.read() read "+qty+" bytes");
		fs.write(buf, qty);
	};

	} catch (SQLException sqe){
		System.out.println("readBlobWith_getAsciiStream: "+sqe.getMessage());
		return;
	} catch (IOException ioe){
		System.out.println("readBlobWith_getAsciiStream: "+ioe.getMessage());
		return;
	} finally {
		// The finally block closes the output file even when a catch block returns early.
		fs.close();
	}
   }

   public void readBlobWith_getBinaryStream(){
   	String select_str = "select col1, col2, col3, col_blob from sonictable";
	InputStream is = null;
	byte[] buf = null;
	filestore fs = new filestore("blob_getBinaryStream.out");
	System.out.println("Output of getBinaryStream() is in file blob_getBinaryStream.out");
	// This local hides the field len, so the buffer is a fixed 4096 bytes whatever the file size.
	// If each call fills the buffer, a 10000-byte blob arrives as reads of 4096, 4096 and 1808.
	int len = 4096;
	int qty = 0;
	System.out.println("Will make a buffer "+len+" bytes long");
	buf = new byte[len];
	try {
	ResultSet rs = stmt.executeQuery(select_str);
	rs.next();
	is = rs.getBinaryStream("col_blob");
	while ((qty = is.read(buf)) != -1){
		System.out.println("InputStream.read() read "+qty+" bytes");
		fs.write(buf, qty);
	};
	} catch (SQLException sqe){
		System.out.println("readBlobWith_getBinaryStream: "+sqe.getMessage());
	} catch (IOException ioe){
		System.out.println("readBlobWith_getBinaryStream: "+ioe.getMessage());
	} 
   }

   /**
    * getBytes returns the whole column at once, so it is called once; nothing is written when
    * the driver returns null or an empty array.
    */
   public void readBlobWith_getBytes(){
   	String select_str = "select col1, col2, col3, col_blob from sonictable";
	byte[] buf = null;
	filestore fs = new filestore("blob_getBytes.out");
	System.out.println("Output of getBytes() is in file blob_getBytes.out");
	try {
	ResultSet rs = stmt.executeQuery(select_str);
	rs.next();
	if ((buf = rs.getBytes("col_blob")) != null && buf.length != 0){
		System.out.println("getBytes() returned "+buf.length+" bytes");
		fs.write(buf, buf.length);
	};
	fs.close();
	} catch (SQLException sqe){
		System.out.println("readBlobWith_getBytes: "+sqe.getMessage());
	} catch (Exception e){
		System.out.println("readBlobWith_getBytes: "+e.getMessage());
	}

   }
    
   /**
    * Opening the FileOutputStream in the constructor creates or truncates the named file. If that
    * open fails, fos stays null and later write and close calls are made on null.
    */
   protected class filestore {
	String filename;
	FileOutputStream fos;
	File f = null;

	public filestore(String filename){
		this.filename = filename;
   		try{
        		f = new File(filename);
        		fos = new FileOutputStream(f);
   		} catch (IOException ioe) {
			System.out.println("filestore() : "+ioe.getMessage());
		}
	}

	public void write(byte[] buf, int ln){
		try {
			// ln must not exceed buf.length; callers pass the count just read, or the array
			// length.
			fos.write(buf, 0, ln);
		} catch (IOException ioe){
			System.out.println("writeFile: "+ioe.getMessage());
		}
	}
	
	public void close(){
		try {
			// Flushing before closing pushes out any buffered bytes.
			fos.flush();
			fos.close();
		} catch (IOException ioe){
			System.out.println("filestore close() : "+ioe.getMessage());
		}
	}
   }


  
   public static void main(String[] Args){	
      // The path is resolved against the working directory.
      new tst81003().execute("testfile");
   }
}
