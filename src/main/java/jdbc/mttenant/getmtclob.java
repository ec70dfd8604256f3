/*
 * Reads every fclob value from table pub.T over a fixed JDBC driver and URL with auto-commit off.
 * For each row it prints the first 40 characters and appends the full text to "clobfile.txt". The
 * phase string is set before each step, so whichever handler catches an exception reports where
 * the run stopped. The connection is closed without a commit.
 */
package jdbc.mttenant;

import java.io.FileOutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.largedbutils.RandomLob;

public class getmtclob{
   public static void main ( String[] argv) {
	RandomLob randGen=null;
	String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	String url = "jdbc:datadirect:openedge://localhost:2829;databaseName=x"; 
	Connection con=null;
	String SQLStmt="select fclob from pub.T";	
	PreparedStatement pst=null;	
	ResultSet rs=null;
	ResultSetMetaData rsmd=null;
	String phase="";
	Clob cl=null;
	int i=0;
	FileOutputStream cfos=null;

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
		phase="open the output file";
		// Created or truncated once; the text of every row is appended with no separator.
		cfos=new FileOutputStream("clobfile.txt");
		while (rs.next()) {
			phase="getByte";
			// A NULL in fclob makes getClob return null, and the next call then fails under phase
			// "getByte".
			cl=rs.getClob(1);
			System.out.println(cl.getSubString(1,40));
			// Clob positions start at 1, so length() characters from position 1 are the whole
			// value.
			String scl=cl.getSubString(1,(int) cl.length());
			phase="write to the output file";
			// getBytes uses the JVM's default charset, so the file's encoding depends on that
			// setting.
			cfos.write(scl.getBytes());
			cfos.flush();
			cl=null;
		}
		phase="close the output file";
		cfos.close();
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
