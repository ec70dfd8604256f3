/*
 * Runs as one worker thread that opens a JDBC connection through DriverManager, using the host,
 * service and database arguments. Five times over, it attaches ten extra databases as named
 * catalogs through one statement, copies rows from six of those catalogs into a local table, and
 * then detaches all ten. The ten database names and catalog names are fields that run fills from
 * argList, and the connect and disconnect helpers read them. So run must load these fields before
 * either helper is called. Auto-commit is on, so each insert is committed by itself, and the
 * "commit" argument only shows up in the log.
 */
package jdbc.mdbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

public class SimpleSelect extends ThreadParent {
	/**
	 * Each cdbN pairs with catalogN: cdbN is the quoted database text in the connect statement,
	 * catalogN the alias it is attached as; run replaces these "" defaults, with null when an
	 * argument is absent.
	 */
	String cdb1 = "";
	String cdb2 = "";
	String cdb3 = "";
	String cdb4 = "";
	String cdb5 = "";
	String cdb6 = "";
	String cdb7 = "";
	String cdb8 = "";
	String cdb9 = "";
	String cdb10 = "";
	String catalog1 = "";
	String catalog2 = "";
	String catalog3 = "";
	String catalog4 = "";
	String catalog5 = "";
	String catalog6 = "";
	String catalog7 = "";
	String catalog8 = "";
	String catalog9 = "";
	String catalog10 = "";

	/**
	 * Attaches catalogs 1 to 10 in order through the given statement; the first SQLException stops
	 * the rest, leaves the earlier ones attached, and goes on to run's catch.
	 */
	public void multi_connect_catalog(Statement st) throws SQLException,
			Exception {
		logMessage("Prepare to connect into 1st catalog");
		st.executeUpdate("connect '" + cdb1 + "' as catalog " + catalog1);

		logMessage("Prepare to connect into 2nd catalog");
		st.executeUpdate("connect '" + cdb2 + "' as catalog " + catalog2);

		logMessage("Prepare to connect into 3rd catalog");
		st.executeUpdate("connect '" + cdb3 + "' as catalog " + catalog3);

		logMessage("Prepare to connect into 4th catalog");
		st.executeUpdate("connect '" + cdb4 + "' as catalog " + catalog4);

		logMessage("Prepare to connect into 5th catalog");
		st.executeUpdate("connect '" + cdb5 + "' as catalog " + catalog5);

		logMessage("Prepare to connect into 6th catalog");
		st.executeUpdate("connect '" + cdb6 + "' as catalog " + catalog6);

		logMessage("Prepare to connect into 7th catalog");
		st.executeUpdate("connect '" + cdb7 + "' as catalog " + catalog7);

		logMessage("Prepare to connect into 8th catalog");
		st.executeUpdate("connect '" + cdb8 + "' as catalog " + catalog8);

		logMessage("Prepare to connect into 9th catalog");
		st.executeUpdate("connect '" + cdb9 + "' as catalog " + catalog9);


		 logMessage("Prepare to connect into 10th catalog");
		 st.executeUpdate("connect '" + cdb10 + "' as catalog " + catalog10);
	}

	/**
	 * Detaches the same ten catalog names in the same order; the first SQLException skips the
	 * remaining detaches and goes on to run's catch.
	 */
	public void multi_disconnect_catalog(Statement st) throws SQLException,
			Exception {
		logMessage("Prepare to disconnect from 1st catalog");
		st.executeUpdate("disconnect catalog " + catalog1);

		logMessage("Prepare to disconnect from 2nd catalog");
		st.executeUpdate("disconnect catalog " + catalog2);

		logMessage("Prepare to disconnect from 3rd catalog");
		st.executeUpdate("disconnect catalog " + catalog3);

		logMessage("Prepare to disconnect from 4th catalog");
		st.executeUpdate("disconnect catalog " + catalog4);

		logMessage("Prepare to disconnect from 5th catalog");
		st.executeUpdate("disconnect catalog " + catalog5);

		logMessage("Prepare to disconnect from 6th catalog");
		st.executeUpdate("disconnect catalog " + catalog6);

		logMessage("Prepare to disconnect from 7th catalog");
		st.executeUpdate("disconnect catalog " + catalog7);

		logMessage("Prepare to disconnect from 8th catalog");
		st.executeUpdate("disconnect catalog " + catalog8);

		logMessage("Prepare to disconnect from 9th catalog");
		st.executeUpdate("disconnect catalog " + catalog9);

		 logMessage("Prepare to disconnect from 10th catalog");
		 st.executeUpdate("disconnect catalog " + catalog10);
	}

	/**
	 * Copies every row of catalog.table into the unqualified table of the same name, taking
	 * columns fooid and txtdesc into pfooid and ptxtdesc; e.g. catalog "c1" and table "t" read
	 * "select * from c1.t" and insert into "t".
	 */
	public void select_catalog(String catalog, Connection con, String table) {
		String iphase = "";
		PreparedStatement spst = null;
		PreparedStatement ipst = null;

		ResultSet rs = null;

		String selectStr = "";
		String insertStr = "";

		selectStr = "select * from " + catalog + "." + table;
		insertStr = "insert into " + table + " (pfooid, ptxtdesc) values (?,?)";


		logMessage("Start select catalog " + catalog);
		logMessage(selectStr);

		logMessage(insertStr);

		// Errors are logged with the step held in iphase and not rethrown, so run goes on with the
		// next catalog.
		try {

			// The insert is prepared once and reused for every fetched row, with only its two
			// parameters changed.
			iphase = "Prepare Statement for insert";
			ipst = con.prepareStatement(insertStr);

			iphase = "Prepare Statement for select";
			spst = con.prepareStatement(selectStr);

			iphase = "Execute select statement";
			rs = spst.executeQuery();


			iphase = "Fetch select statement, and insert";
			// With auto-commit on, each executeUpdate commits its own row, so a failure midway
			// leaves the rows already copied in place.
			while(rs.next()){
				iphase = "setLong/getLong";
				ipst.setLong(1,rs.getLong("fooid"));
				iphase = "setString/getString";
				ipst.setString(2,rs.getString("txtdesc"));
				iphase = "Execute insert statement";
				ipst.executeUpdate();
			}

			// An exception in the loop skips these closes.
			iphase = "Close result set";
			rs.close();
			iphase = "Close select statement";
			spst.close();
			iphase = "Close insert statement";
			ipst.close();
			logMessage("Finish select catalog " + catalog);
		} catch (SQLException ex) {
			System.out.println("Failed while " + iphase + " - message "
					+ ex.getMessage());
			logMessage("SQL Exception received while " + iphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (Exception e) {
			System.out.println("Unexpected exception received in " + iphase);
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
	}

	public void run() {
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		String til = null;
		String commitText = null;
		String table = null;

		Connection con = null;
		Statement st = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag = false;
		int columnTotal = 0;
		String phase = "";
		username = (String) (argList.get("$username"));
		password = (String) (argList.get("$password"));
		dbname = (String) (argList.get("$dbname"));
		hostname = (String) (argList.get("$host"));
		service = (String) (argList.get("$service"));
		til = (String) (argList.get("TIL"));
		commitText = (String) (argList.get("commit"));
		table = (String) (argList.get("table"));

		// These fields must be filled here, before multi_connect_catalog and
		// multi_disconnect_catalog read them.
		cdb1 = (String) (argList.get("cdb1"));
		cdb2 = (String) (argList.get("cdb2"));
		cdb3 = (String) (argList.get("cdb3"));
		cdb4 = (String) (argList.get("cdb4"));
		cdb5 = (String) (argList.get("cdb5"));
		cdb6 = (String) (argList.get("cdb6"));
		cdb7 = (String) (argList.get("cdb7"));
		cdb8 = (String) (argList.get("cdb8"));
		cdb9 = (String) (argList.get("cdb9"));
		cdb10 = (String) (argList.get("cdb10"));
		catalog1 = (String) (argList.get("catalog1"));
		catalog2 = (String) (argList.get("catalog2"));
		catalog3 = (String) (argList.get("catalog3"));
		catalog4 = (String) (argList.get("catalog4"));
		catalog5 = (String) (argList.get("catalog5"));
		catalog6 = (String) (argList.get("catalog6"));
		catalog7 = (String) (argList.get("catalog7"));
		catalog8 = (String) (argList.get("catalog8"));
		catalog9 = (String) (argList.get("catalog9"));
		catalog10 = (String) (argList.get("catalog10"));

		// Any value sets the flag, which this method only writes to the log.
		if (commitText != null) {
			commitFlag = true;
		}

		// A missing or empty "TIL" argument means READ UNCOMMITTED.
		if (til == null) {
			til = "";
		}
		// Same mapping as elsewhere: codes are matched ignoring case, an unknown non-empty code
		// returns before connecting, and an empty one keeps READ UNCOMMITTED.
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		} else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		} else if (til.equalsIgnoreCase("S")) {
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		} else if (!(til.equals(""))) {
			System.out.println("Thread " + threadID
					+ "Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		} else { // if til is empty, use the read uncommitted iso
			System.out
					.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");

		}

		// The table is required here on top of the four connection settings; the password is not
		// checked.
		if (!(username.equals("")) && !(dbname.equals(""))
				&& !(hostname.equals("")) && !(service.equals(""))
				&& !(table.equals(""))) {
			driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
			// Example: host h, service 5000 and database d end the URL with
			// "//h:5000;databaseName=d".
			url = "jdbc:datadirect:openedge://" + hostname + ":" + service
					+ ";databaseName=" + dbname;

			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("username: " + username);
			logMessage("password: ********");
			logMessage("Commit: " + commitFlag);

			try {
				// Loading the driver class lets DriverManager find it; a missing class lands in
				// the ClassNotFoundException branch below.
				Class.forName(driverClass);
				phase = "creating connection!!!";
				con = DriverManager.getConnection(url, username, password);

				con.setTransactionIsolation(isolationLevel);
				// Auto-commit is on, so the copies in select_catalog are committed row by row and
				// never rolled back.
				con.setAutoCommit(true);
				int currentTIL = con.getTransactionIsolation();
				switch (currentTIL) {
				case Connection.TRANSACTION_NONE:
					logMessage("Transaction isolation set to nothing");
					break;
				case Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					break;
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
					break;
				case Connection.TRANSACTION_REPEATABLE_READ:
					logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
					break;
				case Connection.TRANSACTION_SERIALIZABLE:
					logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
					break;
				default:
					logMessage("Transaction isolation set to nothing");
					;
				}
				phase = "create statement";
				st = con.createStatement();

				// Each of the five rounds attaches all ten catalogs, copies from catalogs 1, 3, 5,
				// 7, 9 and 10 only, then detaches all ten before the next round attaches the same
				// names again. For example, if each source table holds 4 rows, one run inserts 4 ×
				// 6 × 5 = 120 rows.
				for (int j = 0; j < 5; j++) {
					
					logMessage("Connect Catalog");
					phase = "connect into catalogs";
					multi_connect_catalog(st);

					// A failed copy is logged inside select_catalog and does not stop the round.
					select_catalog(catalog1, con, table);
					select_catalog(catalog3, con, table);
					select_catalog(catalog5, con, table);
                    select_catalog(catalog7, con, table); 
					select_catalog(catalog9, con, table);
					 select_catalog(catalog10, con, table);
					
					
					logMessage("Disconnect Catalog");
					phase = "disconnect catalogs";
					multi_disconnect_catalog(st);

				}
			} // end of TRY block
			catch (SQLException ex) {
				System.out.println("Failed while " + phase + " - message "
						+ ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			} catch (ClassNotFoundException fex) {
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
			} catch (Exception e) {
				System.out.println("Unexpected exception received in " + phase);
				logMessage("Unexpected exception received");
				e.printStackTrace();
			} // end of CATCH block

			// Runs after success or failure; if closing the statement throws, the connection close
			// is skipped.
			try {
				phase = "close the statement";
				st.close();
				phase = "close the connection";
				con.close();
			} catch (SQLException ex) {
				System.out.println("Failed while " + phase + " - message: "
						+ ex.getMessage());
				logMessage("SQL Exception received in " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			} catch (Exception e) {
				System.out.println("Unexpected exception received in " + phase);
				logMessage("Unexpected exception received");
				e.printStackTrace();
			} // end of CATCH block

		}
		else { // we must be missing something
			// Names each empty setting, e.g. an empty table alone gives "SimpleSelect - missing
			// parameters: table".
			String errorString = "SimpleSelect - missing parameters:";
			if (username.equals("")) {
				errorString += " username";
			}

			if (dbname.equals("")) {
				errorString += " dbname";
			}

			if (hostname.equals("")) {
				errorString += " hostname";
			}

			if (service.equals("")) {
				errorString += " service";
			}

			if (table.equals("")) {
				errorString += " table";
			}

			System.out.println(errorString);
			logMessage(errorString);
		} // end of else block
	} // end of run method
} // end of SimpleSelect class
