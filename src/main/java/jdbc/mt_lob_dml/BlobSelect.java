/*
 * Reads every row of pub.lobtable in userid order twice, first taking the pwd column as a byte
 * array and then as a stream. Each pass writes the bytes to a file named by a system property. The
 * constructor connects with autocommit on and reads the two output paths. execute runs the
 * byte-array pass before the stream pass and closes the connection at the end. Errors are printed
 * and reported through Common.printStatus("FAILED") rather than thrown out of main.
 */
package jdbc.mt_lob_dml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class BlobSelect {
	private Connection conn;
	private boolean isError = false;
	private String newlobfile= new String("");
	private String newstreamfile = new String("");
	
	public BlobSelect() {
		//-----------------------
        // Get the list items
        //-----------------------
        String[] list = Common.getList();
        String driver = list[0];
        String url = list[1];
        String username = list[2];
        String password = list[3];
        // These properties replace the empty initial values. If a property is not set, the field
        // becomes null.
        newlobfile = System.getProperty("NEWLOBFILE");
        newstreamfile = System.getProperty("NEWSTREAMFILE");
        
        // If loading the driver or connecting fails, the failure is printed and reported here, and
        // conn stays null for the later steps.
        try {
            //-----------------------
            // Load the driver
            //-----------------------
        	
        	Class.forName(driver);
            // Step 2.Create a connection to the database
        	
        	conn = DriverManager.getConnection(url, username, password);
                       
            // Step 3.Setting the auto commit to true.
            conn.setAutoCommit(true);
            
        } catch(SQLException sqlEx) {
            System.out.println(sqlEx.getMessage());
            System.out.println(sqlEx.getSQLState());
            System.out.println(sqlEx.getErrorCode());
            Common.printStatus("FAILED");
        } catch(Exception ex) {
            System.out.println(ex);
            Common.printStatus("FAILED");
        }

    }
	
    public void getBytesBlobs() throws SQLException {
    	int i = 1;
    	Statement stmt = null;
    	ResultSet rs = null;
    	
        try {
        	stmt = conn.createStatement();
            // Columns are read by position, as userid, name and pwd.
            rs = stmt.executeQuery("Select * from pub.lobtable order by userid");

            System.out.println("Using getBytes for pwd column");
            while (rs.next()) {
            	System.out.println("userid = " + rs.getInt(1));
            	System.out.println("name = " + rs.getString(2));
            	byte[] data = rs.getBytes(3);
            	int streamsize =  data.length;

            	System.out.println("Total LVARBINARY size = " + Integer.toString(streamsize));

            	File outfile = new File(newlobfile);
            	// The same output file is opened without append for every row, so after the loop
            	// it holds only the last row's bytes.
            	FileOutputStream fos = new FileOutputStream(outfile);
            	fos.write(data);
            	fos.close();

            	i++;
            }
		}catch(IOException ioEx) 
		{
		  System.out.println(ioEx.getMessage());
		  Common.printStatus("FAILED");
		}catch (SQLException e) 
		{
		  System.out.println(e.getMessage()); 
		  Common.printStatus("FAILED");
		}

		// Reached both after the loop and after a caught exception, so the result set and
		// statement are closed in either case.
		rs.close();
		stmt.close();
    }
    
   public void getBinaryStreamBlobs() throws SQLException, IOException {
	   Statement stmt = null;
	   ResultSet rs = null;
	   InputStream instream=null;
	   BufferedInputStream bufInStream= null;
	   
	   try{
	   stmt = conn.createStatement();
	   rs = stmt.executeQuery("Select * from pub.lobtable order by userid");

	   int numbytes;
	   // Each read fills at most 32001 bytes of this buffer. A 70000-byte value could arrive as
	   // 32001, 32001 and 5998 bytes, which totalbytes sums back to 70000.
	   byte[] buf = new byte[32001];
	   int i = 1;
	   System.out.println("Using getBinaryStream for pwd column");
	   while(rs.next()) {
		   int totalbytes = 0;		   
	       System.out.println("userid = " + rs.getInt(1));
	       System.out.println("name = " + rs.getString(2));
	       instream = rs.getBinaryStream(3);
	       bufInStream = new BufferedInputStream(instream);
	       File outfile = new File(newstreamfile);
	       FileOutputStream fos = new FileOutputStream(outfile);
	       // read returns -1 at the end of the value. Only the numbytes actually read are written,
	       // so a short final chunk adds no stale buffer bytes.
	       while (( numbytes = bufInStream.read(buf)) != -1) {
	           fos.write(buf, 0, numbytes);	           
	           totalbytes = totalbytes + numbytes;
	        }
	       fos.close();
	       System.out.println("Total LVARBINARY size = " + totalbytes + " bytes");
	       bufInStream.close();

	       i++;
	    }
	   }catch(IOException ioEx) 
	   {
		   System.out.println(ioEx.getMessage());
		   Common.printStatus("FAILED");
		   
	   }catch (SQLException e)
	   {
		   System.out.println(e.getMessage());
		   Common.printStatus("FAILED");
		   
	   }finally{
		   // Only the last row's streams can still be open here, because each earlier row's stream
		   // was closed inside the loop.
		   if(instream != null)
			   instream.close();
		   if(bufInStream != null)
			   bufInStream.close();
		   if(rs != null)
			  rs.close();
		   if(stmt != null)
			  stmt.close();
	   }
   }
   
   public void execute() {
	   try{
		   getBytesBlobs();
		   getBinaryStreamBlobs();
	   }catch (SQLException sqlEx) {
		   System.out.println(sqlEx.getMessage());
		   System.out.println(sqlEx.getSQLState());
		   System.out.println(sqlEx.getErrorCode());
		   Common.printStatus("FAILED");
		   isError = true;
	   }catch(IOException ioEx){
		   System.out.println(ioEx.getMessage());
		   Common.printStatus("FAILED");
		   isError = true;
	   }catch(Exception ex){
		   System.out.println(ex);
		   Common.printStatus("FAILED");
		   isError = true;
	   }finally{
	    try
		    {
	            // The connection is closed whatever happened, and a failure to close is ignored.
	            if(conn != null) 
	            	conn.close();
	        } catch(SQLException sqlEx) 
	        { 
	          //do nothing
	        }
	   }
	   
   }
   
   public static void main(String[] args) {
	      new BlobSelect().execute();
	  }
}
