/*
 * Binds a data source under the given database name from command-line settings, looks it back up
 * and checks that its database name, description, user, password, server and port equal a locally
 * built copy. main builds that copy and binds through the shared JTAHelper; checkDS then looks the
 * name up and compareDS logs each mismatched property or the match. A lookup failure is printed,
 * logged and exits with status 1.
 */
package jdbc.cpds;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

public class OEcpds1
{
	private static JTAHelper myJTAHelper = new JTAHelper();
	private static LogWriter lw;

	/**
	 * The helper is created by its field initializer and the log writer here; main hands the
	 * writer to the helper before any bind or lookup.
	 */
	static
	{
		lw = new LogWriter("OEcpds1_log.txt", 5);
	}

	public static boolean compareDS(OpenEdgeDataSource ds1, OpenEdgeDataSource ds2)
	{
		boolean sourcesAreEqual = false;

		String dbnm1 = ds1.getDatabaseName();
		String desc1 = ds1.getDescription();		
		String user1 = ds1.getUser();	
		String pass1 = ds1.getPassword();
		String serv1 = ds1.getServerName();
		int port1 = ds1.getPortNumber();

		String dbnm2 = ds2.getDatabaseName();
		String desc2 = ds2.getDescription();		
		String user2 = ds2.getUser();	
		String pass2 = ds2.getPassword();
		String serv2 = ds2.getServerName();
		int port2 = ds2.getPortNumber();

		// All six properties must match; the getters of ds1 are the receivers of equals, so a null
		// database name, description, password, server or user on ds1 throws NullPointerException.
		sourcesAreEqual = (dbnm1.equals(dbnm2) && 
						   desc1.equals(desc2) &&
						   pass1.equals(pass2) &&
						   port1 == port2 &&
						   serv1.equals(serv2) &&
						   user1.equals(user2));

		lw.logMessage("Comparing DataSources");
		if (!sourcesAreEqual)
		{
			// Only a database name mismatch logs both values; the other mismatches, the password
			// included, log just that they differ.
			if (!dbnm1.equals(dbnm2)) 
			{
				lw.logMessage("Database names are not equal");
				lw.logMessage("Database name 1: " + dbnm1);
				lw.logMessage("Database name 2: " + dbnm2);
			}
			if (!desc1.equals(desc2)) 
				lw.logMessage("Database descriptions are not equal");
			if (!user1.equals(user2)) 
				lw.logMessage("User names are not equal");
			if (!pass1.equals(pass2)) 
				lw.logMessage("Passwords are not equal");
			if (!serv1.equals(serv2)) 
				lw.logMessage("Server names are not equal");
			if (port1 != port2)
				lw.logMessage("Services are not equal");
		}
		else
		{
			lw.logMessage("DataSources are equal");
			System.out.println("DataSources are equal");
		}
		return sourcesAreEqual;
	}

// Test that binding in OEDS was an actual success

	public static void checkDS(OpenEdgeDataSource origds, String dbname)
	{
		boolean sourcesAreEqual = false;
		try
		{
			lw.logMessage("Looking up the DataSource");
			OpenEdgeDataSource ds = myJTAHelper.lookupDataSource(dbname);
			// compareDS records the outcome in the log; checkDS returns nothing and exits only on
			// a naming failure.
			sourcesAreEqual = compareDS(origds, ds);
		}
		catch (NamingException e)
		{
			lw.logMessage("Operation failed: " + e);		
			System.out.println("Operation failed: " + e);		
			System.exit(1);
		}
	}

	public static void main(String[] args)
	{
		myJTAHelper.setLogWriter(lw);

		String dbname;
		String hostname;
		String service;
		String username;
		String password;
		int iService = 0;
		if (args.length >= 3)
		{
			dbname = args[0];
			hostname = args[1];
			service = args[2];
			if (args.length >= 4)
			{
				username = args[3];		
			}
			else
			{
				username = System.getProperty("user.name");
			}
			if (args.length >= 5)
			{
				password = args[4];		
			}
			else
			{
				password = "";		
			}
			try
			{
				// A non-numeric service only prints a message; iService then stays 0 for the local
				// copy, while the bind still receives the raw string.
				iService = Integer.parseInt(service);
			}
			catch (NumberFormatException nfe)
			{
				System.out.println("Service (port) must be numeric");
			}


			OpenEdgeDataSource origds = new OpenEdgeDataSource();
			origds.setDatabaseName(dbname);
			// The copy uses the user.name property and an empty password, not the arguments, so it
			// matches the bound values only when those are left to default, as with exactly three
			// arguments.
			origds.setUser(System.getProperty("user.name"));
			origds.setPassword("");
			origds.setServerName(hostname);
			origds.setPortNumber(iService);
			origds.setDescription("DataSource for " + dbname);

			try
			{
				myJTAHelper.bindDataSource("progress", dbname, hostname, service, username, password);
				checkDS(origds, dbname);

			}
			catch (NamingException ne)
			{
				System.out.println("Naming exception encountered");
				ne.printStackTrace();
			}
		}
		else
		{
			System.out.println("Invalid number of arguments on command line\n");
			System.out.println("Usage: java jdbc.cpds.OEcpds1 dbname hostname service username password");
		}
	}
}
