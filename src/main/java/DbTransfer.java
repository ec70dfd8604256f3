/*
 * Copies whole tables from one JDBC database into another, driven by a properties file. main loads
 * the file and readProperties fills the static settings. createConnection then opens both
 * connections, and for each listed table clearTable deletes every destination row before copyTable
 * reads the source rows and replays them as literal insert statements, singly or in batches. The
 * connections and settings live in static fields shared by all methods, so readProperties must run
 * before createConnection, and both must run before any table work.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

public class DbTransfer
{
	private static String  dstURL;
	private static String  dstUser;
	private static String  dstPasswd;
	private static String  dstDriver;
	/**
	 * Open and close characters wrapped around the part after the dot in a qualified destination
	 * table name; clearTable and copyTable build the name the same way.
	 */
	private static String  dstColOQC;
	private static String  dstColCQC;

	private static String  srcURL;
	private static String  srcUser;
	private static String  srcPasswd;
	private static String  srcDriver;

	private static Connection  srcDB;
	private static Connection  dstDB;

	private static String[]  tablesToCopy;

	/**
	 * Rows per insert batch; 1 or less means each row is inserted at once under autocommit.
	 */
	private static Integer batchSize;

	public static String readProperties(Properties props)
	{
		dstURL  = props.getProperty("dst.url");
		dstUser = props.getProperty("dst.user");
		dstPasswd = props.getProperty("dst.passwd");
		dstDriver = props.getProperty("dst.driver");

		dstColOQC = props.getProperty("dstColumnName.openQuoteChar");
		dstColCQC = props.getProperty("dstColumnName.closeQuoteChar");

		srcURL  = props.getProperty("src.url");
		srcUser = props.getProperty("src.user");
		srcPasswd = props.getProperty("src.passwd");
		srcDriver = props.getProperty("src.driver");

		String tablesString = props.getProperty("tables");
		// parseInt throws NumberFormatException when batchSize is absent or not a number, and main
		// catches only IOException.
		batchSize = Integer.parseInt(props.getProperty("batchSize"));
		
		// Splits only on commas, so spaces after a comma stay part of the table name.
		tablesToCopy = tablesString.split(",");

		return null;
	}

	public static void createConnection()
	{
		try
		{
			System.out.println("About to connect source database using: " + srcURL + " " + srcUser);
			// Connects only when there is no connection or it has been closed, so a second call
			// reuses an open connection.
			if ((srcDB == null) ||
			    (srcDB.isClosed()) )
			{
			    // Loading and instantiating the driver class lets a driver that registers itself
			    // with DriverManager serve the URL below.
			    Class.forName(srcDriver).newInstance();
			    srcDB = DriverManager.getConnection(srcURL, srcUser, srcPasswd);
			    srcDB.setAutoCommit(true);
			}
			
			System.out.println("About to connect destination database using: " + dstURL + " " + dstUser);
			if ((dstDB == null) ||
			    (dstDB.isClosed()) )
			{
			    Class.forName(dstDriver).newInstance();
			    dstDB = DriverManager.getConnection(dstURL, dstUser, dstPasswd);
			    dstDB.setAutoCommit(true);
			}
			// Exceptions above are only printed, leaving the field null, which this check and main
			// then report.
			if(dstDB == null)
			{
				System.out.println("Problem connecting destination database...");
			}
		}
		catch(InstantiationException e)
			{ System.out.println(e.getMessage()); }
		catch(SQLException e)
			{ System.out.println(e.getMessage()); }
		catch(IllegalAccessException e)
			{ System.out.println(e.getMessage()); }
		catch(ClassNotFoundException e)
			{ System.out.println(e.getMessage()); }
    }

    // Text-like values are quoted with embedded single quotes doubled; others are appended as is
    private static void surroundWithQuotes(String type, StringBuffer sb, Object o) 
    {
		// Root-locale lowercasing makes the match ignore the case of the driver's type names, so
		// VARCHAR matches varchar.
		type = type.toLowerCase(Locale.ROOT);
		// Listed types, including bit and date, become quoted literals; any other type is appended
		// through toString, and a null of such a type also appends the word null.
		if (type.equals("uniqueidentifier") ||
				type.equals("string") ||
				type.equals("varchar2") ||
				type.equals("varchar") ||
				type.equals("nvarchar") ||
				type.equals("char") ||
				type.equals("nchar") ||
				type.equals("text") ||
				type.equals("ntext") ||
				type.equals("bit") ||
				type.equals("date") ||
				type.equals("datetime"))
			if (o != null) 
			{
				sb.append("'");
				String string = o.toString();
				// Doubling embedded quotes keeps the value one SQL literal: O'Brien becomes
				// 'O''Brien'.
				sb.append(string.replaceAll("'","''"));
				sb.append("'");
			}
			else { sb.append("null"); }
		else { sb.append(o); }
    }

	private static void clearTable(String tableName)
	{
		String[] actTable = null;
		String dstTable = null;
				
		dstTable = tableName;
		// With quote chars [ and ], "pub.Order" becomes pub.[Order]; a name without a dot is used
		// unchanged, and parts after a second dot are dropped.
		actTable = tableName.split("\\.");
		if ( actTable.length > 1 )
			dstTable = actTable[0] + "." + dstColOQC + actTable[1] + dstColCQC;
		try
		{
			if (dstDB == null  || dstDB.isClosed())
			{
				System.out.println("Why the dstDB is null ??? ");
			}
			Statement deleteStatement = dstDB.createStatement();
			// Removes every destination row so the copy does not add to old data; once autocommit
			// is off the delete waits for main's commit.
			deleteStatement.execute("Delete from " + dstTable);
		}
		catch (SQLException e)
		{
			// A failed delete is only printed, and main still goes on to copy the table.
			e.printStackTrace();
		}
	}
	
	public static void copyTable(String tableName)
	{
		Statement  fromStatement = null;
		Statement  toStatement = null;
		ResultSet  resultSet = null;

        String[]   actTable = null;   
        String     dstTable = null;     
	   
        dstTable = tableName;
	    actTable = tableName.split("\\.");
	    if ( actTable.length > 1 )
	        dstTable = actTable[0] + "." + dstColOQC + actTable[1] + dstColCQC;
		  
		// Any other SQL error ends this table's copy with only its message printed, and main then
		// commits whatever was already sent.
		try
		{
			int j;
			
			fromStatement = srcDB.createStatement();
			toStatement = dstDB.createStatement();
			
			// The inserts below name no columns, so the destination table needs the same columns
			// in the same order as the source.
			resultSet = fromStatement.executeQuery("select * from " + tableName);
			int columnCount = resultSet.getMetaData().getColumnCount();
			int rowCount = 0;
			int rowsInBatchCount = 0;
			int batchCount = 0;
			// Autocommit stays off for this and every later table, so main's commit after each
			// table is what persists their rows.
			if ( batchSize > 1 ) dstDB.setAutoCommit(false);
			while (resultSet.next())
			{
				rowCount++;
				rowsInBatchCount++;
				Object o = null;
				int i = 0;
				StringBuffer insertValues = new StringBuffer();
				for(i = 1; i < columnCount + 1; i++)
				{
					o = resultSet.getObject(i);
					String type = resultSet.getMetaData().getColumnTypeName(i);
					surroundWithQuotes(type, insertValues, o);
					if(i != columnCount) insertValues.append(", ");
				}
				if ( batchSize <= 1 )
					toStatement.executeUpdate("insert into " + dstTable + " values (" + insertValues + ")");
				else 
				{
					try
					{
						toStatement.addBatch("insert into " + dstTable + " values (" + insertValues + ")");
						// With batchSize 500 and 1203 rows, batches are sent at rows 500 and 1000,
						// and the last 203 go in the trailing batch below.
						if ( rowsInBatchCount == batchSize)
						{
							toStatement.executeBatch();
							batchCount++;
							System.out.println("Batch executed : " + batchCount);
							rowsInBatchCount = 0;
						}
					}
					catch( BatchUpdateException b ) 
					{
						// A failing batch only prints the counts the driver reports, and the row
						// loop continues.
						System.err.println("Update counts of successful commands: ");
						int[] updateCounts = b.getUpdateCounts();
						for( j=0; j< updateCounts.length; ++j ) 
						{
							System.err.print(updateCounts[j] + "  ");
						}
						System.err.println("");
					}
				}
			}
			// Flushes the partial batch left when the row count is not a multiple of batchSize;
			// the printed number counts the full batches sent before it.
			if ( batchSize > 1 && rowsInBatchCount > 0 )
			{
				try
				{
					toStatement.executeBatch();
					System.out.println("Last Batch executed : " + batchCount);
					rowsInBatchCount = 0;
				}
				catch( BatchUpdateException b ) 
				{
					System.err.println("Update counts of successful commands: ");
					int[] updateCounts = b.getUpdateCounts();
					for( j=0; j< updateCounts.length; ++j ) 
					{
						System.err.print(updateCounts[j] + "  ");
					}
					System.err.println("");
				}
			}
			System.out.println("Rows copied : " + rowCount);
		}
		catch(SQLException e)
		{ System.out.println(e.getMessage()); }
	}

	private static void closeConnections()
	{
			try
			{
				// Both closes share one try, so a failure closing the destination skips closing
				// the source.
				if (dstDB != null)
					dstDB.close();
					
				if (srcDB != null)
					srcDB.close();
			}
			catch(SQLException e)
			{ System.out.println("Closing failed: " + e); }

	}

	private static String logTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");
		Calendar cal = Calendar.getInstance();
		return sdf.format(cal.getTime());
	}

	public static void main(String argv[])
	{
		// A wrong argument count only prints usage; execution carries on.
		if(argv.length != 1)
			System.err.println("usage: DbTransfer <property file>");

		Properties props = new Properties();
		try
		{
			props.load(new FileInputStream(argv[0]));
			System.out.println(readProperties(props));
		}
		catch (IOException e)
			{ System.err.println("Unable to open property file: " + argv[0] + " exception: " + e); }

		createConnection();
        
        System.out.println("Execution started : " + logTime());

		if (dstDB == null)
			{ System.out.println("Is there a problem connecting dstDB ???"); }

		for (String table: tablesToCopy)
		{ 
          System.out.println("Deleting data from " + table);
          clearTable(table);
          System.out.println("Transfering data in table " + table);
          copyTable(table);
		  try
		  {
				// Commits after each table so the delete and the batched inserts of that table are
				// kept when copyTable has turned autocommit off.
				if (dstDB != null)
					dstDB.commit();
					
				if (srcDB != null)
					srcDB.commit();
		  }
		  catch(SQLException e)
		  { System.out.println("Commits failed: " + e); }
		}
        closeConnections();

        System.out.println("Execution finished : " + logTime());
	}
}
