/*
 * Fills every table whose catalog name matches idx% with the same pseudo-random rows, connecting
 * through DriverManager with the driver class named below. It counts the matching tables and
 * prepares one insert per table. For each of numRows generated rows it binds the same eight values
 * to every statement and requires an update count of 1. Values come from RandGen in the same order
 * and by the same formulas as DataGen4GL, except that v3 is truncated to three decimals. Exit
 * status 1 means bad settings, 2 a wrong update count, 3 an SQLException, 4 a missing driver class
 * and 5 any other exception.
 */
package jdbc.keysvcs;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

class DataGenSQL
{
	static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	static final String CHARS = "abcdefghijklmnopqrstuvwxyz"; 
	static final String BASETABNAME = "pub.idxtable";
	static final int MAXINTVALUE = 1000000000; 
	static final int MAXYEARS = 25; 
	static final int SECONDSPERYEAR = (365 * 24 * 3600);
	static final int PRECISION = 3;

	private static String randomString(int len, RandGen randGen)
	{
		String returnVal = "";
		int randIdx = 0;

		for (int i=0; i<len; i++)
		{
			randIdx = randGen.getRand(0,CHARS.length()-1);
			returnVal += CHARS.substring(randIdx,randIdx+1);
		}

		return returnVal;
	}

	/**
	 * Truncates the string form, without rounding, to at most PRECISION digits after the point.
	 * For example, 0.12345678 gives 0.123, while 2.5 and whole values such as 7 come back
	 * unchanged.
	 */
	private static BigDecimal trimDigits(BigDecimal value)
	{
		String decString = value.toString();

		if (decString.indexOf(".") >= 0)
		{
			if (decString.length() - decString.indexOf(".") > PRECISION+1)
			{
				return new BigDecimal(decString.substring(0,
					decString.indexOf(".")+PRECISION+1));
			} 
			else 
			{
				return value;
			}
		}
		else
		{
			return value;
		}
	}

	public static void main(String args[])
	{
		RandGen randGen = null;
		SimpleDateFormat sdfdtz = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

		long yearTime = 0;

		int seed = 1;
		int numRows = 0;
		int numTables = 0;
		int rowCount = 0;

		String host = "";
		String port = "";
		String dbname = "";
		String username = System.getProperty("user.name");
		String password = "";
		String URL = "";

		Connection con = null;
		Statement st = null;
		ResultSet rs = null;

		// "values"
		Integer v1 = null;
		String v2 = null;
		BigDecimal v3 = null;
		java.sql.Date v4 = null;
		Boolean v5 = null;
		String v5str = null; // Variable v5 as a string
		BigDecimal v6 = null;
		String v6str = null; // Variable v6 as a string
		java.sql.Timestamp v7 = null;
		java.sql.Timestamp v8 = null;
		String v8str = null;

		host = System.getProperty("host","localhost");
		port = System.getProperty("port","");
		dbname = System.getProperty("dbname","");
		username = System.getProperty("username",System.getProperty("user.name"));
		password = System.getProperty("password","");

		// Both port and dbname are required. Each one that is empty is reported before the exit
		// with status 1.
		if (port.equalsIgnoreCase("") || dbname.equalsIgnoreCase(""))
		{
			if (port.equalsIgnoreCase("")) 
			{
				System.out.println("Database broker port not specified");
			}

			if (dbname.equalsIgnoreCase(""))
			{
				System.out.println("Database name not specified");
			}
			
			System.exit(1);
		}

		// Get number of rows and random number seed from
		// system properties.
		try
		{
			numRows = Integer.parseInt(System.getProperty("numrows","1000"));
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Illegal non-numeric value specified");
			System.out.println("for number of rows (numrows)");
			System.exit(1);
		}

		try
		{
			seed = Integer.parseInt(System.getProperty("seed","1"));
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Illegal non-numeric value specified");
			System.out.println("for random number seed (seed)");
			System.exit(1);
		}

		randGen = new RandGen(seed);

		// Generate the rows
		try 
		{
			// Build the connection URL; a non-numeric port is used as a service name
			try 
			{
				// A numeric port such as 5000 goes into the URL as host:5000. Any other text is
				// passed as serviceName, with port -1.
				Integer.parseInt(port);
				URL = "jdbc:datadirect:openedge://" + host + 
					":" + port + ";databaseName=" + dbname;
			}
			catch (NumberFormatException nfe) 
			{
				URL = "jdbc:datadirect:openedge://"+host+":-1;databaseName="+dbname+";serviceName="+port;
			}
				
			// Register the DataDirect driver
			Class.forName(driver);

			// Connect to the database
			con = DriverManager.getConnection(URL, username, password);
			st = con.createStatement();
			// The count sizes pstArray. The name query then advances once per slot, so it must
			// return the same numTables rows.
			rs = st.executeQuery("select count(*) from sysprogress.systables where tbl like 'idx%'");
			rs.next();
			numTables = rs.getInt(1);
			rs.close();

			PreparedStatement[] pstArray = new PreparedStatement[numTables];
			rs = st.executeQuery("select tbl from sysprogress.systables where tbl like 'idx%'");
			
			for (int i=0; i<numTables; i++)
			{
				rs.next();
				// Each table name comes from the catalog and is prefixed with pub. in its insert.
				pstArray[i] = con.prepareStatement("insert into pub." +
					rs.getString(1) + "(v1, v2, v3, v4, v5, v6, v7, v8) " +
					"values (?, ?, ?, ?, ?, ?, ?, ?)");
			}
			
			rs.close();

			for (int i=0; i<numRows; i++) 
			{
				// Generate values
				v1 = new Integer(randGen.getRand(-1*MAXINTVALUE,MAXINTVALUE));
				v2 = randomString(20, randGen);
				// v3 is a fractional double quotient turned into a BigDecimal, then cut to three
				// decimals by trimDigits.
				v3 = trimDigits(new BigDecimal((double)randGen.getRand(-1*MAXINTVALUE,MAXINTVALUE)/randGen.getRand(1,MAXINTVALUE)));
				
				// Generate a random date as a java.sql.Date object
				yearTime = ((long)randGen.getRand(0,MAXYEARS) * SECONDSPERYEAR * 1000L +
					(long)randGen.getRand(0,SECONDSPERYEAR) * 1000L);
				v4 = new java.sql.Date((long)randGen.getRand(0,(int)(yearTime / 1000L)) * 1000L);
				
				// Generate a random boolean
				v5 = new Boolean(randGen.getRand(0,1) == 1);

				// Integer division happens before the double cast, so v6 is always whole. For
				// example, -1500000000 / 400000000 gives -3.
				v6 = new BigDecimal((double)(randGen.getRand(Integer.MIN_VALUE,Integer.MAX_VALUE)/randGen.getRand(1,Integer.MAX_VALUE)));

				yearTime = ((long)randGen.getRand(0,MAXYEARS) * SECONDSPERYEAR * 1000L +
					(long)randGen.getRand(0,SECONDSPERYEAR) * 1000L);
				v7 = new java.sql.Timestamp((long)randGen.getRand(0,(int)(yearTime / 1000L)) * 1000L);

				yearTime = ((long)randGen.getRand(0,MAXYEARS) * SECONDSPERYEAR * 1000L +
					(long)randGen.getRand(0,SECONDSPERYEAR) * 1000L);
				v8 = new java.sql.Timestamp((long)randGen.getRand(0,(int)(yearTime / 1000L)) * 1000L);
				// v8 is bound as text rather than a Timestamp. An offset such as +0530 is cut to
				// +05 and given :00, producing +05:00.
				v8str = ((sdfdtz.format(v8)).substring(0,26)+":00");

				for (int j=0; j<numTables; j++)
				{
					pstArray[j].clearParameters();
					pstArray[j].setInt(1,v1.intValue());
					pstArray[j].setString(2,v2);
					pstArray[j].setBigDecimal(3,v3);
					pstArray[j].setDate(4,v4);
					pstArray[j].setBoolean(5,v5.booleanValue());
					pstArray[j].setBigDecimal(6,v6);
					pstArray[j].setTimestamp(7,v7);
					pstArray[j].setString(8,v8str);
					rowCount = pstArray[j].executeUpdate();

					// Reports the table as BASETABNAME plus its 1-based position, for example
					// pub.idxtable3 for j = 2, then rolls back and exits with status 2.
					if (rowCount != 1)
					{
						System.out.println("Incorrect row count returned on table " + BASETABNAME + (j+1) + ": " + rowCount);
						con.rollback();
						System.exit(2);
					}
				}
			}

			for (int j=0; j<numTables; j++)
			{
				pstArray[j].close();
			}

			// All statements are closed before the single commit after the last row.
			con.commit();
			con.close();
		}
		catch (SQLException ex)
		{
			// Display information relating to the SQLException
			System.out.println("SQLException received");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
			ex.printStackTrace();
			System.exit(3);
		}
		catch ( ClassNotFoundException fex ) 
		{
			System.out.println("Unable to instantiate JDBC driver");
			System.exit(4);
		}
		catch (Exception e)
		{
			System.out.println("Unexpected exception received");
			e.printStackTrace();
			System.exit(5);
		}
	}
}
