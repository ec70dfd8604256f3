/*
 * Runs JDBC isolation-level checks on the multi-tenant table pub.testisolation1, covering dirty,
 * non-repeatable and phantom reads between a writing user and one or more reading users at each
 * isolation level except NONE. The constructor fills the per-level lock and name tables, sets the
 * log file, seeds the table through HelperUtil's shared DBA connection, and hands this instance to
 * HelperUtil.getTestCaseMethods. Each annotated testcase delegates to helperTestCase or loops over
 * dirtyReadAllUsers. Those scenario methods open their own connections, keep a writer transaction
 * open while readers query, and pass every exception caught on the contested step to verifyResult.
 * verifyResult decides from the isolation level and read type whether that exception's message is
 * the expected lock failure. Any failing step turns the overall result to FAIL, but the remaining
 * steps still run.
 */
package jdbc.openedge.isolationleveltests;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.logging.Level;

import jdbc.openedge.common.HelperUtil;
import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.TestAnnotation;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.common.Logging;

public class IsolationLevelTests {

	/**
	 * Lock modes named in the tables that rulesForLocking builds; the rest of the class only
	 * stores and logs these values.
	 */
	enum LOCKTYPE {
		NL,
		S,
		X,
		IS,
		IX,
		SIX
		}
	
	/**
	 * Lock triple for one query category at one isolation level: the information-schema lock, the
	 * table lock and the record lock, in that order.
	 */
	private class IsolationLevelLocks {
		public LOCKTYPE infoSchemaLock;
		public LOCKTYPE tableLock;
		public LOCKTYPE recordLock;
		/**
		 * Set the lock details for each query
		 * 
		 * @param infoSchemaLock
		 * @param tableLock
		 * @param recordLock
		 */
		public IsolationLevelLocks(LOCKTYPE infoSchemaLock, LOCKTYPE tableLock, LOCKTYPE recordLock) {
			this.infoSchemaLock = infoSchemaLock;
			this.tableLock = tableLock;
			this.recordLock = recordLock;
		}
	}
	
	/**
	 * Filled by rulesForLocking for every entry of isolationLevel, NONE included; it is only read
	 * to build log text.
	 */
	Hashtable<Integer, String> isolationLevelName = new Hashtable<Integer, String>();
	/**
	 * Set appropriate locks for type of queries for each isolation level and save the
	 * information as hashtable
	 */
	public final void rulesForLocking () {
		IsolationLevelLocks levelLocks = null;
		String isoLvlName = "NONE";
		
		// The static isolationLevel array is initialised before any instance exists, so it is
		// already filled here even though it is declared further down.
		for (int isoLvl : isolationLevel) {
			levelLocks = null;
			
			// NONE only gets a name; it gets no entry in selectRecord or insUpdDelRecord, so a
			// lookup for it returns null.
			switch (isoLvl) {
			case Connection.TRANSACTION_NONE:
				isoLvlName = "NONE";
				break;
				
			case Connection.TRANSACTION_READ_UNCOMMITTED:
				isoLvlName = "READ UNCOMMITTED";
				// One shared instance is stored in both maps, so a change through either map shows
				// in both for READ UNCOMMITTED.
				levelLocks = new IsolationLevelLocks(LOCKTYPE.S, LOCKTYPE.NL, LOCKTYPE.NL);
				selectRecord.put(isoLvl, levelLocks);
				insUpdDelRecord.put(isoLvl, levelLocks);
				break;

			case Connection.TRANSACTION_READ_COMMITTED:
			// The two levels share one set of lock rules through fall-through, and only the logged
			// name tells them apart.
			case Connection.TRANSACTION_REPEATABLE_READ:
				isoLvlName = (isoLvl == Connection.TRANSACTION_REPEATABLE_READ) ? "REPEATABLE READ" : "READ COMMITTED";
				levelLocks = new IsolationLevelLocks(LOCKTYPE.S, LOCKTYPE.IS, LOCKTYPE.S);
				selectRecord.put(isoLvl, levelLocks);
				
				levelLocks = new IsolationLevelLocks(LOCKTYPE.S, LOCKTYPE.IX, LOCKTYPE.X);
				insUpdDelRecord.put(isoLvl, levelLocks);
				break;
				
			case Connection.TRANSACTION_SERIALIZABLE:
				isoLvlName = "READ SERIALIZABLE"; 
				levelLocks = new IsolationLevelLocks(LOCKTYPE.S, LOCKTYPE.S, LOCKTYPE.S);
				selectRecord.put(isoLvl, levelLocks);
				
				levelLocks = new IsolationLevelLocks(LOCKTYPE.S, LOCKTYPE.SIX, LOCKTYPE.X);
				insUpdDelRecord.put(isoLvl, levelLocks);
				break;
				
			// isoLvlName is not reset per iteration, so an unlisted level would keep the previous
			// level's name; each value in isolationLevel does match a case.
			default:
				break;
			}

			//Save the isolation level name as reference
			isolationLevelName.put(isoLvl, isoLvlName);
		}
	}
	
	/**
	 * Order of this array sets the order in which every loop runs the levels; each loop skips the
	 * first entry, NONE.
	 */
	public static final int isolationLevel[] = new int [] {
		Connection.TRANSACTION_NONE,
		Connection.TRANSACTION_READ_UNCOMMITTED,
		Connection.TRANSACTION_READ_COMMITTED,
		Connection.TRANSACTION_REPEATABLE_READ,
		Connection.TRANSACTION_SERIALIZABLE
	};

	/**
	 * Read phenomenon being provoked; verifyResult uses it to pick which lock failure it expects.
	 */
	enum READTYPE {
		DIRTYREAD,
		REPEATABLEREAD,
		PHANTOMREAD
		}
	
	//Isolation level as key and the lock details for that as value
	Hashtable<Integer, IsolationLevelLocks> selectRecord = new Hashtable<Integer, IsolationLevelLocks>();
	/**
	 * Write-side counterpart of selectRecord, chosen by typeOfLock for INSERT, UPDATE, DELETE and
	 * SUPERTENINSERT queries.
	 */
	Hashtable<Integer, IsolationLevelLocks> insUpdDelRecord = new Hashtable<Integer, IsolationLevelLocks>();
	
	/**
	 * Index 0 is the record-lock failure and index 1 is the table-lock failure; verifyResult
	 * matches them as lowercase substrings of the lowercased exception message.
	 */
	private String[] expExceptions = {
		"Failure getting record lock on a record from table",
		"Failure getting table lock on table"
	};
	
	/**
	 * Order matters: the lock and name tables must exist before anything logs level names, and the
	 * log file is set before createTables writes its output. Any exception is only logged, so a
	 * partly set-up instance can still be returned.
	 */
	public IsolationLevelTests() {
		try {
			rulesForLocking();
			Logging.setLog(Level.ALL, "MT-IsolationLevel.out");
			createTables();
			HelperUtil.getTestCaseMethods(this);
			} catch (Exception e) {
				Logging.logException(e);
			}
	}
	
	//print the lock information for the query
	public IsolationLevelLocks typeOfLock(String query, int isolation) {

		IsolationLevelLocks isoLvlLock = null;
		
		// Reads take their triple from selectRecord and writes take theirs from insUpdDelRecord,
		// keyed by the JDBC isolation constant.
		switch(HelperUtil.queryType(query)) {
		case SELECT:
			isoLvlLock = selectRecord.get(isolation);
			break;
		case INSERT:
		case UPDATE:
		case DELETE:
		case SUPERTENINSERT:
			isoLvlLock = insUpdDelRecord.get(isolation);
			break;
		default:
			break;
		}
		
		Logging.logInfo("Acquring following locks");
		Logging.logInfo("InfoSchema Lock:" + isoLvlLock.infoSchemaLock + " Table Lock:" + isoLvlLock.tableLock + " Record Lock:" + isoLvlLock.recordLock);
		
		return isoLvlLock;
	}
	
	//TODO add check whether the query executed successfully
	public void cleanup(String query) {
		// Each call opens and closes its own DBA connection, so leftover test rows are removed
		// outside any test connection's transaction.
		Connection connection = HelperUtil.createConnection(USER.DBA.name());
		HelperUtil.executeQuery(connection, query);
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			Logging.logException(e);
		}
	}
	
	/**
	 * Test selection and execution are left to HelperUtil, which receives this instance.
	 */
	public void run() {
		HelperUtil.run(this);
	}
	
	//TODO check whether the table, user created is done or not
	public TESTRESULT createTables() {
		TESTRESULT result = TESTRESULT.PASS;
		// Uses HelperUtil's shared DBA connection and closes it at the end, so later code must
		// open its own connections through createConnection.
		Connection dbaConnection = HelperUtil.userConnection.get(USER.DBA);
		
		// Each statement's result is only logged and never changes result, so this method returns
		// PASS whatever the statements did.
		for(String query: initQueries) {
			Object res = HelperUtil.executeQuery(dbaConnection, query);
			Logging.log("Result of query:" + query + " Result:" + res);
		}
		
		try {
			// JDBC rejects commit in auto-commit mode, so commit is called only when auto-commit
			// is off.
			if (!dbaConnection.getAutoCommit())
				dbaConnection.commit();
			dbaConnection.close();
		} catch (SQLException e) {
			Logging.logException(e);
			}
		
		return result;
	} 
	
	/**
	 * Seeds four rows each for TENANT1, TENANT2 and DEFAULT. No name contains OCOTT, so
	 * cleanupQuery leaves every seed row in place. 'JSOTT Tenant2' lacks COTT, so the LIKE
	 * '%COTT%' filter in repeatablePhantomRead never returns it. The id=2 rows BCOTT Tenant1,
	 * HCOTT Tenant2 and KCOTT Default are the rows that updateQuery targets.
	 */
	String[] initQueries = {
			"DROP TABLE pub.testisolation1",
			
			//Create a new table
			"CREATE TABLE pub.testIsolation1 (Name varchar(100), id INT) multi_tenant",
		
			//Assign all access to the table
			"GRANT ALL ON pub.testisolation1 to public",

			//Alter default tenant
			"ALTER TENANT \"DEFAULT\" FOR TABLE pub.testisolation1 USING TABLE AREA \"TenantArea24\"",

			//Insert data for various tenants
			"INSERT INTO pub.testisolation1 TENANT TENANT1 values('ACOTT Tenant1', 1)",
			"INSERT INTO pub.testisolation1 TENANT TENANT1 values('BCOTT Tenant1', 2)",
			"INSERT INTO pub.testisolation1 TENANT TENANT1 values('CCOTT Tenant1', 9)",
			"INSERT INTO pub.testisolation1 TENANT TENANT1 values('DCOTT Tenant1', 6)",
			
			"INSERT INTO pub.testisolation1 TENANT TENANT2 values('HCOTT Tenant2', 2)",
			"INSERT INTO pub.testisolation1 TENANT TENANT2 values('ACOTT Tenant2', 5)",
			"INSERT INTO pub.testisolation1 TENANT TENANT2 values('JSOTT Tenant2', 6)",
			"INSERT INTO pub.testisolation1 TENANT TENANT2 values('KCOTT Tenant2', 7)",
			
			"INSERT INTO pub.testisolation1 TENANT DEFAULT values('KCOTT Default', 2)",
			"INSERT INTO pub.testisolation1 TENANT DEFAULT values('ACOTT Default', 5)",
			"INSERT INTO pub.testisolation1 TENANT DEFAULT values('LCOTT Default', 1)",
			"INSERT INTO pub.testisolation1 TENANT DEFAULT values('MCOTT Default', 4)",
	};
	
	/**
	 * Matches every row the tests insert, such as 'OCOTT' or 'OCOTT TENANT2', and no seed row.
	 */
	String cleanupQuery = "DELETE FROM pub.testisolation1 WHERE name LIKE '%OCOTT%'";
	/**
	 * Runs three phases in a fixed order for one writer (user1) and one reader (user2): dirty
	 * read, then repeatable read, then phantom read. Each phase runs every level but NONE. A
	 * failure at one level sets the overall result to FAIL, and the remaining levels and phases
	 * still run.
	 */
	public TESTRESULT helperTestCase(USER user1, USER user2) {
		TESTRESULT result = TESTRESULT.PASS;
		TESTRESULT tempResult = TESTRESULT.FAIL;

		// Targets the id=2 rows; this change is committed by repeatablePhantomRead and is not
		// undone by cleanupQuery.
		String updateQuery = "UPDATE pub.testisolation1 set name='ECOTT' WHERE id=2";
		String username = user1.name();
		
		// The insert names its tenant after user1. For example, TENANT2 gives "TENANT TENANT2",
		// while a DBA writer is sent to TENANT1 instead.
		if (HelperUtil.isDBA(user1)) {
			username = "TENANT1";
		}
		String insQuery = String.format("INSERT INTO pub.testisolation1 TENANT %s values('OCOTT', 1)", username);
		
		Logging.log("DIRTY READ with all isolation level");

		for (int isolation : isolationLevel) {
			if (isolation != Connection.TRANSACTION_NONE) {
			// Removes rows committed at the previous level, so each level starts from the seed
			// data.
			cleanup(cleanupQuery);
			Logging.printLine();
			Logging.log("Test for isolation level:" + isolationLevelName.get(isolation));
			
			// The dirty-read phase inserts a new row and leaves it uncommitted while the reader
			// queries.
			tempResult = dirtyRead(user1, user2, isolation, insQuery, READTYPE.DIRTYREAD);
			
			if (tempResult != TESTRESULT.PASS) {
				result = TESTRESULT.FAIL;
				}
			Logging.logResult(tempResult);
			}
		}

		Logging.printLine(); Logging.printLine();
		Logging.log("REPEATABLE READ with all isolation level");

		for (int isolation : isolationLevel) {
			if (isolation != Connection.TRANSACTION_NONE) {
				cleanup(cleanupQuery);
				Logging.printLine();
				Logging.log("Test for isolation level:" + isolationLevelName.get(isolation));

				// The repeatable-read phase modifies existing id=2 rows between the reader's two
				// reads.
				tempResult = repeatablePhantomRead(user1, user2, isolation, updateQuery, READTYPE.REPEATABLEREAD);
	
				if (tempResult != TESTRESULT.PASS) {
					result = TESTRESULT.FAIL;
					}
				Logging.logResult(tempResult);
				}
		}
			
		cleanup(cleanupQuery);

		Logging.printLine(); Logging.printLine();
		Logging.log("PHANTOM READ with all isolation level");

		for (int isolation : isolationLevel) {
			if (isolation != Connection.TRANSACTION_NONE) {
				cleanup(cleanupQuery);
				Logging.printLine();
				Logging.log("Test for isolation level:" + isolationLevelName.get(isolation));
				
				// The phantom-read phase inserts a new matching row between the reader's two
				// reads.
				tempResult = repeatablePhantomRead(user1, user2, isolation, insQuery, READTYPE.PHANTOMREAD);
	
				if (tempResult != TESTRESULT.PASS) {
					result = TESTRESULT.FAIL;
					}
				Logging.logResult(tempResult);
				}
		}
		
		return result;
	}
	
	/**
	 * In testcase1 through testcase11, the first user passed is the writer and the second is the
	 * reader.
	 */
	@TestAnnotation(id="testcase1",description="DBA user and tenant1 user accessing the data")
	public TESTRESULT testcase1() {
		return helperTestCase(USER.DBA, USER.TENANT1);
	}
	
	@TestAnnotation(id="testcase2",description="Same tenant1 user accessing the data")
	public TESTRESULT testcase2() {
		return helperTestCase(USER.TENANT1, USER.TENANT1);
	}

	@TestAnnotation(id="testcase3",description="Same DBA user accessing the data")
	public TESTRESULT testcase3() {
		return helperTestCase(USER.DBA, USER.DBA);
	}

	@TestAnnotation(id="testcase4",description="Tenant1 and Tenant2 user accessing the data")
	public TESTRESULT testcase4() {
		return helperTestCase(USER.TENANT1, USER.TENANT2);
	}

	@TestAnnotation(id="testcase5",description="DBA user and DEFAULT user accessing the data")
	public TESTRESULT testcase5() {
		return helperTestCase(USER.DBA, USER.DEFAULT);
	}

	@TestAnnotation(id="testcase6",description="TENANT1 user and DEFAULT user accessing the data")
	public TESTRESULT testcase6() {
		return helperTestCase(USER.TENANT1, USER.DEFAULT);
	}
	
	@TestAnnotation(id="testcase7",description="DBA user and SUPER TENANT user accessing the data")
	public TESTRESULT testcase7() {
		return helperTestCase(USER.DBA, USER.SUPERTENANT);
	}
	
	@TestAnnotation(id="testcase8",description="TENANT2 user and TENANT1 user accessing the data")
	public TESTRESULT testcase8() {
		return helperTestCase(USER.TENANT2, USER.TENANT1);
	}

	@TestAnnotation(id="testcase9",description="tenant1 user and super tenant user accessing the data")
	public TESTRESULT testcase9() {
		return helperTestCase(USER.TENANT1, USER.SUPERTENANT);
	}
	
	@TestAnnotation(id="testcase10",description="Super Tenant user and tenant1 user accessing the data")
	public TESTRESULT testcase10() {
		return helperTestCase(USER.SUPERTENANT, USER.TENANT1);
	}

	@TestAnnotation(id="testcase11",description="Super Tenant user and DEFAULT user accessing the data")
	public TESTRESULT testcase11() {
		return helperTestCase(USER.SUPERTENANT, USER.DEFAULT);
	}
	
	/**
	 * DBA is the writer, inserting into TENANT1, TENANT2 and DEFAULT at once, while TENANT1,
	 * TENANT2 and DEFAULT read in turn.
	 */
	@TestAnnotation(id="testcase12",description="DBA user and all other users accessing the data")
	public TESTRESULT testcase12() {
		TESTRESULT result = TESTRESULT.PASS;
		TESTRESULT tempResult = TESTRESULT.FAIL;

		for (int isolation : isolationLevel) {
			if (isolation != Connection.TRANSACTION_NONE) {
				cleanup(cleanupQuery);
				Logging.printLine();
				Logging.log("Test for isolation level:" + isolationLevelName.get(isolation));
				
				tempResult = dirtyReadAllUsers(USER.DBA, isolation, READTYPE.DIRTYREAD);
	
				if (tempResult != TESTRESULT.PASS) {
					result = TESTRESULT.FAIL;
					}
				Logging.logResult(tempResult);
				}
		}

		return result;
	}

	/**
	 * Same as testcase12, but SUPERTENANT is the writer.
	 */
	@TestAnnotation(id="testcase13",description="Super Tenant user and all other users accessing the data")
	public TESTRESULT testcase13() {
		TESTRESULT result = TESTRESULT.PASS;
		TESTRESULT tempResult = TESTRESULT.FAIL;

		for (int isolation : isolationLevel) {
			if (isolation != Connection.TRANSACTION_NONE) {
				cleanup(cleanupQuery);
				Logging.printLine();
				Logging.log("Test for isolation level:" + isolationLevelName.get(isolation));
				
				tempResult = dirtyReadAllUsers(USER.SUPERTENANT, isolation, READTYPE.DIRTYREAD);
	
				if (tempResult != TESTRESULT.PASS) {
					result = TESTRESULT.FAIL;
					}
				Logging.logResult(tempResult);
				}
		}

		return result;
	}
	
	/**
	 * Only called from catch blocks with the caught exception, and decides whether that exception
	 * is acceptable for the given level and read type. The tenant names of both users come from
	 * HelperUtil.userRoles, looked up by enum name.
	 */
	public TESTRESULT verifyResult(Exception e, USER user1, USER user2, int isolationLevel, READTYPE readType) {
		TESTRESULT result = TESTRESULT.PASS;
		String user1Tenant = HelperUtil.userRoles.get(user1.name()).getTenantName();
		String user2Tenant = HelperUtil.userRoles.get(user2.name()).getTenantName();

		//By default we shouldn't see any error if one of the user is a DBA user or they are tenant of the same tenant 
		if (!HelperUtil.isDBA(user1) && !HelperUtil.isDBA(user2)
			&& (user1Tenant != user2Tenant)) {
			Logging.log("Not a dba user or user belong to the same tenant");
			return TESTRESULT.FAIL;
		} 
		
		// NONE accepts any exception, although every scenario loop skips that level.
		switch(isolationLevel) {
		case Connection.TRANSACTION_NONE:
				break;
				
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			//Any exception at this isolation level is a failure
			return TESTRESULT.FAIL;
		// For example, at READ COMMITTED with DIRTYREAD, a message containing "Failure getting
		// record lock on a record from table" in any letter case passes. A message about a table
		// lock fails.
		case Connection.TRANSACTION_READ_COMMITTED:
			//if testype = dirty read we should see an exception "Failure getting record lock on a record from table"
			if (readType == READTYPE.DIRTYREAD) {
				String exceptionMsg = e.getMessage().trim().toLowerCase();
				if (!exceptionMsg.contains(expExceptions[0].toLowerCase())) {
					Logging.log("Expected error message wasn't thrown");
					Logging.log("Expected:" + expExceptions[0]);
					Logging.log("Got:" + exceptionMsg);
					result = TESTRESULT.FAIL;
				}
			} else {
				//if its other test type then any exception is accepted
				Logging.logDetails("Got the expected exception:" + e.getMessage());
				}
			break;

		// REPEATABLE READ also requires the record-lock message for REPEATABLEREAD, because the
		// reader's held record locks block the update.
		case Connection.TRANSACTION_REPEATABLE_READ:
			//if testype = dirty read or repeatable read, we should see an exception "Failure getting record lock on a record from table"
			if (readType == READTYPE.DIRTYREAD || readType == READTYPE.REPEATABLEREAD) {
				String exceptionMsg = e.getMessage().trim().toLowerCase();
				if (!exceptionMsg.contains(expExceptions[0].toLowerCase())) {
					Logging.log("Expected error message wasn't thrown");
					Logging.log("Expected:" + expExceptions[0]);
					Logging.log("Got:" + exceptionMsg);
					result = TESTRESULT.FAIL;
				}
			} else {
				//if its other test type then any exception is accepted
				Logging.logDetails("Got the expected exception:" + e.getMessage());
				}
			break;

		// Unlike the other levels, every read type here requires the table-lock message, and a
		// mismatch also logs the full exception.
		case Connection.TRANSACTION_SERIALIZABLE:
			//if testtype is dirty read then see "Failure getting table lock on table" else 
			//if its other test type then also see "Failure getting table lock on table"
			String exceptionMsg = e.getMessage().trim().toLowerCase();
			String expectedExcMsg = expExceptions[1].toLowerCase();
			
			// A dirty read at SERIALIZABLE is blocked by the table S lock, so it expects
			// expExceptions[1]. The writer in every other read type meets the same table S lock.
			if (readType == READTYPE.DIRTYREAD) {
				expectedExcMsg = expExceptions[1].toLowerCase();
			}
			
			if (!exceptionMsg.contains(expectedExcMsg)) {
				Logging.log("Expected error message wasn't thrown");
				Logging.log("Expected:" + expectedExcMsg);
				Logging.log("Got:" + exceptionMsg);
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			} else {
				Logging.logDetails("Got the expected exception:" + e.getMessage());
				}
			break;
		}
		
		return result;
	}
	
	/**
	 * Same protocol as dirtyRead, but with three fixed readers and three inserts, one per tenant.
	 * Each reader's contested read is checked against user1 as the writer.
	 */
	public TESTRESULT dirtyReadAllUsers(USER user1, int isolationLevel, READTYPE readType) {
		TESTRESULT result = TESTRESULT.PASS;
		Connection connection1 = null, connection2 = null, connection3 = null, connection4 = null; 
		Statement stmt1 = null, stmt2 = null, stmt3 = null, stmt4 = null;
		USER user2 = USER.TENANT1;
		USER user3 = USER.TENANT2;
		USER user4 = USER.DEFAULT;

		String insQueryTen1 = "INSERT INTO pub.testisolation1 TENANT TENANT1 values('OCOTT TENANT1', 1)";
		String insQueryTen2 = "INSERT INTO pub.testisolation1 TENANT TENANT2 values('OCOTT TENANT2', 1)";
		String insQueryDefault = "INSERT INTO pub.testisolation1 TENANT DEFAULT values('OCOTT DEFAULT', 1)";
		
		String selQuery = "SELECT tenantname_tbl(pub.testisolation1), id, name FROM pub.testisolation1";
		ResultSet resultSet = null;
		
		try {
			Logging.printSeparator();
			connection1 = HelperUtil.createConnection(user1.name());
			stmt1 = connection1.createStatement();

			try {
				//user1 starts a transaction, the other users read the data before any change
				Logging.log("User:" + user1.name() + "  setting autocommit to false");
				// Auto-commit is turned off before the inserts, so they stay uncommitted until the
				// rollback further down.
				connection1.setAutoCommit(false);
				connection2 = HelperUtil.createConnection(user2.name());
				connection3 = HelperUtil.createConnection(user3.name());
				connection4 = HelperUtil.createConnection(user4.name());
				stmt2 = connection2.createStatement();
				
				try {
					Logging.log("User:" + user2.name() + "  executing query:\"" + selQuery + "\"");
					// The baseline read runs under the connection's default isolation, before the
					// writer has changed anything.
					resultSet = stmt2.executeQuery(selQuery);
					Logging.log("User:" + user2.name() + "  reading data before isolation level is set");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user2.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}

				stmt3 = connection3.createStatement();
				try {
					Logging.log("User:" + user3.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt3.executeQuery(selQuery);
					Logging.log("User:" + user3.name() + "  reading data before isolation level is set");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user3.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}

				stmt4 = connection4.createStatement();
				try {
					Logging.log("User:" + user4.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt4.executeQuery(selQuery);
					Logging.log("User:" + user4.name() + "  reading data before isolation level is set");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user4.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}
				
				// A failed insert marks FAIL but does not stop the method, so the readers still
				// query.
				try {
					//Insert data for each tenant inside the open transaction
					Logging.log("User:" + user1.name() + "  executing query:\"" + insQueryTen1 + "\"");
					int count = stmt1.executeUpdate(insQueryTen1);
					Logging.log("Result of update by user:" + user1.name() + " is " + count);
					
					Logging.log("User:" + user1.name() + "  executing query:\"" + insQueryTen2 + "\"");
					count = stmt1.executeUpdate(insQueryTen2);
					Logging.log("Result of update by user:" + user1.name() + " is " + count);
					
					Logging.log("User:" + user1.name() + "  executing query:\"" + insQueryDefault + "\"");
					count = stmt1.executeUpdate(insQueryDefault);
					Logging.log("Result of update by user:" + user1.name() + " is " + count);
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				}
				// The baseline connections are closed and reopened, so each reader's chosen
				// isolation level is set on a fresh connection before its first statement.
				connection2.close();
				connection3.close();
				connection4.close();
				
				//Set the isolation level and try to read data
				connection2 = HelperUtil.createConnection(user2.name());
				Logging.log("User:" + user2.name() + "  setting isolation level to " + isolationLevelName.get(isolationLevel));
				connection2.setTransactionIsolation(isolationLevel);

				stmt2 = connection2.createStatement();
				Logging.printInnerLine();
				
				try {
					Logging.log("User:" + user2.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt2.executeQuery(selQuery);
					Logging.log("User:" + user2.name() + "  reading data after insert is done");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user2.name() + "  completed reading data");
				} catch (Exception e) {
					// A failure here is the expected outcome at locking levels, so the exception
					// goes to verifyResult instead of failing outright.
					if (TESTRESULT.PASS != verifyResult(e, user1, user2, isolationLevel, readType)) {
						result = TESTRESULT.FAIL;
					}
				} finally {
					resultSet.close();
					
					// The reader's connection is closed as soon as its read ends, so only one
					// reader at a time is open against the writer's uncommitted rows.
					if (connection2 != null && !connection2.isClosed()) {
						connection2.close();
					}
				}

				connection3 = HelperUtil.createConnection(user3.name());
				Logging.log("User:" + user3.name() + "  setting isolation level to " + isolationLevelName.get(isolationLevel));
				connection3.setTransactionIsolation(isolationLevel);

				stmt3 = connection3.createStatement();
				Logging.printInnerLine();

				try {
					Logging.log("User:" + user3.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt3.executeQuery(selQuery);
					Logging.log("User:" + user3.name() + "  reading data after insert is done");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user3.name() + "  completed reading data");
				} catch (Exception e) {
					if (TESTRESULT.PASS != verifyResult(e, user1, user3, isolationLevel, readType)) {
						result = TESTRESULT.FAIL;
					}
				} finally {
					resultSet.close();
					
					if (connection3 != null && !connection3.isClosed()) {
						connection3.close();
					}
				}

				connection4 = HelperUtil.createConnection(user4.name());
				Logging.log("User:" + user4.name() + "  setting isolation level to " + isolationLevelName.get(isolationLevel));
				connection4.setTransactionIsolation(isolationLevel);

				stmt4 = connection4.createStatement();
				Logging.printInnerLine();

				try {
					Logging.log("User:" + user4.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt4.executeQuery(selQuery);
					Logging.log("User:" + user4.name() + "  reading data after insert is done");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user4.name() + "  completed reading data");
				} catch (Exception e) {
					if (TESTRESULT.PASS != verifyResult(e, user1, user4, isolationLevel, readType)) {
						result = TESTRESULT.FAIL;
					}
				} finally {
					resultSet.close();
					
					if (connection4 != null && !connection4.isClosed()) {
						connection4.close();
					}
				}

				Logging.printInnerLine();
				
				Logging.log("User:" + user1.name() + " doing rollback now");
				// The rollback discards all three uncommitted inserts and releases the writer's
				// locks.
				connection1.rollback();
				Logging.log("User:" + user1.name() + "  rollback completed");
				Logging.printInnerLine();
					
				//user1 reads the data again after the rollback
				try {
					Logging.log("User:" + user1.name() + "  executing query:\"" + selQuery + "\"");
					// The writer's own connection still has auto-commit off, so this read runs in
					// a new transaction on the same statement.
					resultSet = stmt1.executeQuery(selQuery);
					Logging.log("User:" + user1.name() + " reading data after User:" + user1.name() + " did rollback");

					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user1.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}
				
				Logging.printInnerLine();
			} catch (Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		} finally {
			// Statements are closed before their connections. Connections that were already closed
			// earlier are skipped by the isClosed checks.
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				
				if (stmt2 != null) {
					stmt2.close();
				}

				if (stmt3 != null) {
					stmt3.close();
				}

				if (stmt4 != null) {
					stmt4.close();
				}
				
				if (resultSet != null) {
					resultSet.close();
				}

				if (connection1 != null && !connection1.isClosed()) {
					connection1.close();
				}
				
				if (connection2 != null && !connection2.isClosed()) {
					connection2.close();
				}

				if (connection3 != null && !connection3.isClosed()) {
					connection3.close();
				}

				if (connection4 != null && !connection4.isClosed()) {
					connection4.close();
				}
			} catch (SQLException e) {
				Logging.logException(e);
			}
		}

		return result;
	}
	
	/**
	 * The reader takes a baseline read, then the writer inserts with auto-commit off. The reader
	 * reconnects at the target level and reads; an exception on that read goes to verifyResult.
	 * After the writer rolls back, the reader reads again, and any SQLException on that second
	 * read fails the test.
	 */
	public TESTRESULT dirtyRead(USER user1, USER user2, int isolationLevel, String insQuery, READTYPE readType) {
		TESTRESULT result = TESTRESULT.PASS;
		Connection connection1 = null, connection2 = null; 
		Statement stmt1 = null, stmt2 = null;
		
		String selQuery = "SELECT tenantname_tbl(pub.testisolation1), id, name FROM pub.testisolation1";
		ResultSet resultSet = null;
		
		try {
			Logging.printSeparator();
			connection1 = HelperUtil.createConnection(user1.name());
			stmt1 = connection1.createStatement();

			try {
				connection2 = HelperUtil.createConnection(user2.name());
				stmt2 = connection2.createStatement();
				
				try {
					Logging.log("User:" + user2.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt2.executeQuery(selQuery);
					Logging.log("User:" + user2.name() + "  reading data before isolation level is set");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user2.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}

				Logging.log("User:" + user1.name() + "  setting autocommit to false");
				// Auto-commit must be off before the insert, so the row stays uncommitted while
				// the reader queries.
				connection1.setAutoCommit(false);
				
				try {
					//Insert data inside the open transaction
					Logging.log("User:" + user1.name() + "  executing query:\"" + insQuery + "\"");
					int count = stmt1.executeUpdate(insQuery);
					Logging.log("Result of update by user:" + user1.name() + " is " + count);
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				}
				connection2.close();
				
				//Set the isolation level and try to read data
				connection2 = HelperUtil.createConnection(user2.name());
				Logging.log("User:" + user2.name() + "  setting isolation level to " + isolationLevelName.get(isolationLevel));
				connection2.setTransactionIsolation(isolationLevel);

				stmt2 = connection2.createStatement();
				Logging.printInnerLine();
				
				try {
					Logging.log("User:" + user2.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt2.executeQuery(selQuery);
					Logging.log("User:" + user2.name() + "  reading data after insert is done");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user2.name() + "  completed reading data");
				} catch (Exception e) {
					if (TESTRESULT.PASS != verifyResult(e, user1, user2, isolationLevel, readType)) {
						result = TESTRESULT.FAIL;
					}
				} finally {
					resultSet.close();
				}

				Logging.printInnerLine();
				
				Logging.log("User:" + user1.name() + " doing rollback now");
				// The rollback removes the inserted row, so the second read should see only
				// committed seed data.
				connection1.rollback();
				Logging.log("User:" + user1.name() + "  rollback completed");
				Logging.printInnerLine();
					
				//user2 try to read the data to see if its able to read the change
				try {
					Logging.log("User:" + user2.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt2.executeQuery(selQuery);
					Logging.log("User:" + user2.name() + " reading data after User:" + user1.name() + " did rollback");

					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user2.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}
				
				Logging.printInnerLine();
			} catch (Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		} finally {
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				
				if (stmt2 != null) {
					stmt2.close();
				}
				
				if (resultSet != null) {
					resultSet.close();
				}

				if (connection1 != null && !connection1.isClosed()) {
					connection1.close();
				}
				
				if (connection2 != null && !connection2.isClosed()) {
					connection2.close();
				}
			} catch (SQLException e) {
				Logging.logException(e);
			}
		}

		return result;
	}

	/**
	 * Here the reader holds the transaction instead of the writer. With auto-commit off at the
	 * target level, the reader reads, then the writer runs query and commits, then the reader
	 * reads again in the same transaction. The writer's exception goes to verifyResult. Both reads
	 * are only logged; the method does not compare them.
	 */
	public TESTRESULT repeatablePhantomRead(USER user1, USER user2, int isolationLevel, String query, READTYPE readType) {
		TESTRESULT result = TESTRESULT.PASS;
		Connection connection1 = null, connection2 = null; 
		Statement stmt1 = null, stmt2 = null;
		
		// The LIKE filter covers both seeded names and the inserted 'OCOTT' row, so the phantom
		// row falls inside the reader's range.
		String selQuery = "SELECT tenantname_tbl(pub.testisolation1), id, name FROM pub.testisolation1 WHERE name LIKE '%COTT%'";
		ResultSet resultSet = null;
		
		try {
			Logging.printSeparator();
			connection1 = HelperUtil.createConnection(user1.name());
			stmt1 = connection1.createStatement();

			try {
				connection2 = HelperUtil.createConnection(user2.name());
				stmt2 = connection2.createStatement();
				
				try {
					Logging.log("User:" + user2.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt2.executeQuery(selQuery);
					Logging.log("User:" + user2.name() + "  reading data before isolation level is set");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user2.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}

				connection2.close();
				connection2 = HelperUtil.createConnection(user2.name());
				// With auto-commit off, the locks taken by the first read stay held until the
				// connection closes, which is what the writer's update or insert runs into.
				connection2.setAutoCommit(false);
				
				//Set the isolation level and try to read data
				Logging.log("User:" + user2.name() + "  setting isolation level to " + isolationLevelName.get(isolationLevel));
				connection2.setTransactionIsolation(isolationLevel);

				stmt2 = connection2.createStatement();
				Logging.printInnerLine();
				
				try {
					Logging.log("User:" + user2.name() + "  executing query:\"" + selQuery + "\"");
					resultSet = stmt2.executeQuery(selQuery);
					Logging.log("User:" + user2.name() + "  reading data after insert is done");
					
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user2.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}

				Logging.printInnerLine();
				
				Logging.log("User:" + user1.name() + "  setting autocommit to false");
				connection1.setAutoCommit(false);
				
				try {
					//Change the data while user2 still holds its transaction open
					Logging.log("User:" + user1.name() + "  executing query:\"" + query + "\"");
					int count = stmt1.executeUpdate(query);
					Logging.log("Result of update by user:" + user1.name() + " is " + count);
					// The commit is reached only when the update succeeds. A lock failure skips
					// it, and the uncommitted change is discarded when connection1 closes.
					connection1.commit();
				} catch (Exception e) {
					if (TESTRESULT.PASS != verifyResult(e, user1, user2, isolationLevel, readType)) {
						result = TESTRESULT.FAIL;
					}
				}
				
				Logging.printInnerLine();

				//user2 try to read the data to see if its able to read the change
				try {
					Logging.log("User:" + user2.name() + "  executing query:\"" + selQuery + "\"");
					// The second read runs in the reader's still-open transaction. That
					// transaction is never committed; it ends when the finally block closes
					// connection2.
					resultSet = stmt2.executeQuery(selQuery);
					while (resultSet.next()) {
						Logging.log(resultSet.getString(1) + ":" + resultSet.getInt(2) + ":" + resultSet.getString(3));
					}
					Logging.log("User:" + user2.name() + "  completed reading data");
				} catch (SQLException e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				} finally {
					resultSet.close();
				}
				
				Logging.printInnerLine();
			} catch (Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		} finally {
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				
				if (stmt2 != null) {
					stmt2.close();
				}

				if (connection1 != null && !connection1.isClosed()) {
					connection1.close();
				}
				
				if (connection2 != null && !connection2.isClosed()) {
					connection2.close();
				}
			} catch (SQLException e) {
				Logging.logException(e);
			}
		}

		return result;
	}
	
	/**
	 * HelperUtil.init(args) runs before construction, because the constructor already reads
	 * HelperUtil.userConnection and opens connections.
	 */
	public static void main(String[] args) {
		HelperUtil.init(args);
		new IsolationLevelTests().run();
	}
}
