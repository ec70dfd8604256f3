/*
 * Reads every fblob value from table pub.T over a fixed JDBC driver and URL with auto-commit off.
 * For each row it prints up to 40 characters of the value and appends its bytes to "blobfile.bmp".
 * The phase string is set before each step, so whichever handler catches an exception reports
 * where the run stopped. The connection is closed without a commit.
 */
package jdbc.mttenant;

import java.io.FileOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.largedbutils.RandomLob;

public class getmtblob{
   public static void main ( String[] argv) {
	RandomLob randGen=null;
	String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	String url = "jdbc:datadirect:openedge://localhost:2829;databaseName=x"; 
	Connection con=null;
	String SQLStmt="select fblob from pub.T";	
	PreparedStatement pst=null;	
	ResultSet rs=null;
	ResultSetMetaData rsmd=null;
	String phase="";
	Blob bl=null;
	byte[] data=null;	
	int i=0;
	FileOutputStream bfos=null;


	try {
		System.out.println("Create random lob instance");
		phase="creating random lob instance";
		randGen=new RandomLob(1);
		System.out.println("Register the driver");
		phase="register the driver";
		// Loading the driver class makes it available to DriverManager before the connection is
		// opened.
		Class.forName(driver);
		System.out.println("Connect into the database");
		phase="connecting into the database";
		con = DriverManager.getConnection(url,"dbuser","xxx");	
		System.out.println("Set autocommit off");
		phase="setting autocommit off";
		con.setAutoCommit(false);
		System.out.println("Prepare statement");
		phase="preparing the statement";
		pst=con.prepareStatement(SQLStmt);
		System.out.println("Execute query");
		phase="executing the query";
		rs=pst.executeQuery();
		System.out.println("Get medata data");
		phase="getting meta data";
		rsmd=rs.getMetaData();
		phase="open FileOutputStream";
		// The file is created or truncated once, before the loop. Several rows are written one
		// after another with no separator.
		bfos = new FileOutputStream("blobfile.bmp");
		while (rs.next()) {
			phase="getByte";
			// A NULL in fblob makes getBlob return null, so the length call below fails. The
			// generic handler then reports phase "getByte".
			bl=rs.getBlob(1);
			// Blob positions start at 1, so reading length() bytes from position 1 gets the whole
			// value.
			data=bl.getBytes(1,(int) bl.length());
			// Decoded with the platform charset only for printing. At most the first 40
			// characters are printed.
			String value=new String(data);
			System.out.println(value.substring(0,Math.min(40,value.length())));
			phase="write blob data to file";
			bfos.write(data);
			bfos.flush();
			// Dropping the references lets each row's bytes be collected before the next row is
			// read.
			bl=null;
			data=null;
		}
		System.out.println("Close output file");
		phase="clost the output file";
		bfos.close();		
		System.out.println("Close statement");
		phase="close statement";
		pst.close();
		System.out.println("Close connection");
		phase="close connection";
		con.close();	
	} catch (SQLException sqlex) {
  		System.out.println("Fail at " + phase);
  		System.out.println(sqlex.getMessage());
  		System.out.println("SQLState=" + sqlex.getSQLState());
  		System.out.println("ErrorCode=" + sqlex.getErrorCode());
        } catch (Exception e) {
   		System.out.println("Fail at " + phase);
                e.printStackTrace();
		System.out.println(e.getMessage());
        }
   }
}
