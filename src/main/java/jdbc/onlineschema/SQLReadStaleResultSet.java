package jdbc.onlineschema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens a forward-only result set, drops its table from a second connection and commits, then
 * keeps reading the stale result set.
 */
public class SQLReadStaleResultSet
{
	public static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	public static String spyDriver = "com.merant.jdbcspy.SpyDriver";
	
	public static void main(String[] args)
	{
		Connection c1 = null;
		Connection c2 = null;
		Statement st1 = null;
		Statement st2 = null;
		ResultSet rs1 = null;
		
		// Default login parameters for example server
		String hostname = "localhost";
		String dbname = System.getProperty("dbname","testdb");
		String service = System.getProperty("service");
		String username = System.getProperty("user",System.getProperty("user.name"));
		String password = System.getProperty("pass","zzz");
		// Table and field names are pasted straight into SQL text, so they must be valid
		// identifiers.
		String tableName = System.getProperty("table","notpub.customer");
		String fieldName = System.getProperty("field","custnum");
		String URL = null;
		
		String phase = null;
		String errorString = null;
		boolean jdbcSpyOn = true;
		Object fieldObj = null;
				
		// Check all parameters are set
		phase = "verifying parameters";
		errorString = "Missing parameters:";
		if (dbname == null || service == null || username == null 
				|| password == null || tableName == null || fieldName == null)
		{
			if (dbname == null)
				errorString += " dbname";
			if (service == null)
				errorString += " service";
			if (username == null)
				errorString += " user";
			if (password == null)
				errorString += " pass";
			if (tableName == null)
				errorString += " table";
			if (fieldName == null)
				errorString += " field";
			System.out.println(errorString);
			System.exit(1);
		}
		
		// Get connection
		phase = "getting connection";
		System.out.println("Getting connection");
		try
		{
			Class.forName (driver); 

			// Build URL and get connection
			try {
				Integer.parseInt(service);
				// If Service is a number then it is a port
				URL = "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
			} catch (NumberFormatException nfe) {
				// If Service is not a number then it is a service name
				URL = "jdbc:datadirect:openedge://"+hostname+":-1"+";databaseName="+dbname+";serviceName="+service;
			}
			// If using JDBCSpy add its attributes to the URL
			if (jdbcSpyOn)
			{
				URL = URL +";SpyAttributes=(log=(file)spy.log"+";logTName=yes;timestamp=yes)";
			}
			
			
			c1 = DriverManager.getConnection(URL,username,password);
			// READ_UNCOMMITTED is set only on the reading connection. The dropping connection
			// keeps its defaults.
			c1.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			System.out.println("Acquired first connection");
			// create forward-only, read-only statement and obtain result set
			st1 = c1.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			rs1 = st1.executeQuery("select " + fieldName + " from " + tableName);
			// The first row is fetched before the drop, so the result set already has a cursor
			// open when the table goes away.
			rs1.next();
			System.out.println("Created statement and obtained result set");
			c2 = DriverManager.getConnection(URL,username,password);
			System.out.println("Acquired second connection");
			st2 = c2.createStatement();
			st2.executeUpdate("drop table " + tableName);
			// Commits explicitly unless c2 is in auto-commit mode, since then the drop
			// will already be committed.
			if (!c2.getAutoCommit())
				c2.commit();
			System.out.println("Dropped table - result set should be stale");
			System.out.println("Reading more records from result set");
			
			// Read the stale result set several times
			for (int i=0;i<10;i++)
			{
				// The first pass continues from row 2, because row 1 was read before the drop.
				// Only a scrollable result set is rewound; on this forward-only one the later
				// passes find no more rows.
				while (rs1.next())
				{
					fieldObj = rs1.getObject(1);
				}
				if (rs1.getType() != ResultSet.TYPE_FORWARD_ONLY)
					rs1.beforeFirst(); // Rewind result set for next pass
				System.out.println("Completed stale result set read pass " + i);
			}
			rs1.close();
			// st2 is not closed here. It is released only when c2 is closed.
			c1.close();
			c2.close();
		}
		catch (SQLException ex)
		{
			if (ex.getErrorCode() == -210065 || ex.getErrorCode() == -210001 
					|| ex.getErrorCode() == -210005 || ex.getErrorCode() ==  -210017)
			{
				System.out.println("Unable to obtain schema lock");
				System.out.println("%%% Program failed while " + phase);
				System.out.println("%%% SQLState:   " + ex.getSQLState());
				System.out.println("%%% Message:    " + ex.getMessage());
				System.out.println("%%% Error code: " + ex.getErrorCode());
			}
			else if (ex.getErrorCode() == -20005)
			{
				System.out.println("Table does not exist");
				System.out.println("%%% Program failed while " + phase);
				System.out.println("%%% SQLState:   " + ex.getSQLState());
				System.out.println("%%% Message:    " + ex.getMessage());
				System.out.println("%%% Error code: " + ex.getErrorCode());
			}
			else
			{
				System.out.println("Program failed while " + phase);
				System.out.println("SQLState:   " + ex.getSQLState());
				System.out.println("Message:    " + ex.getMessage());
				System.out.println("Error code: " + ex.getErrorCode());
			}
			if (c1 != null)
			{
				try{c1.close();}
				catch(SQLException se){}
			}
			if (c2 != null)
			{
				try{c2.close();}
				catch(SQLException se){}			
			}
			System.exit(2);
		}
		catch(ClassNotFoundException fex)
		{
			System.out.println("Unable to instantiate JDBC driver");
			System.exit(3);
		}			
		catch(Exception e)
		{
			System.out.println("Unexpected exception received");
			e.printStackTrace();
			System.exit(4);
		}
	}
}
