/*
 * Builds a small parent/child data set, then walks it inside one XA transaction branch with two
 * nested open cursors, suspending and resuming the branch part way through each parent's children.
 * It reports how many database locks exist while the branch is active and again after it
 * completes. main drives a fixed sequence: optional database creation on SQL Server, JNDI
 * DataSource binding, table creation over a plain connection, the XA run, lock counting through
 * getLockCount, then unbinding and an optional database drop. getLockCount opens its own
 * connection through the same JTAHelper on each call, so it observes the XA connection's locks
 * from a separate session. SQL, naming and XA failures print their details and end the JVM with
 * exit codes available through JTAParent, first rolling back the branch when xactStarted says one
 * is open.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

// This class is designed to fire up a transaction which opens cursors
// and enters them. After traversing the cursor for parent x and entering
// child y the test suspends then resumes the transaction and then traverses
// cursor x+1. After a commit is issued it then checks the count of locks.
//
// If the driver holds the locks for the previous cursor beyond the commit
// then there is obviously a problem.

class XAOpenCursorLocks implements JTAParent {
    /**
     * Number of child rows read under one parent before the branch is suspended and resumed. Each
     * parent has 10 child rows, so the cycle happens once per parent, at its fifth child, and 10
     * times in all.
     */
    private static final int SUSPENDCOUNT=5;
    /**
     * Opens a fresh connection on each call and returns a lock count. For mssql it resolves the
     * database id from its name and counts syslockinfo rows for that id across the whole database.
     * Otherwise it resolves the table ids of parent and child from sysprogress.systables and
     * counts pub."_Lock" rows on either table. Each result row is read without checking next(), so
     * an empty result makes getInt throw. A SQLException whose code is not MSSQLDBEXISTS ends the
     * JVM; with that code, whatever count was reached (0 if none) is returned.
     */
    public static int getLockCount(JTAHelper helper,
				   String dbtype, String dbname,
				   String host, String port, 
				   String user, String password) {
	Connection con;
	Statement stmt;
	PreparedStatement pst;
	ResultSet rs;
	int lockCount=0;
	int dbid=0;
	int parentID=0;
	int childID=0;
	try {
	    if(dbtype.equalsIgnoreCase("mssql")) {
		con = helper.getConnection(dbtype,dbname,host,port,
					   user,password);
		stmt = con.createStatement();
		// The database name is bound as a parameter, while the count query below concatenates the
		// integer id instead.
		pst = con.prepareStatement("select dbid from master.dbo.sysdatabases where name=?");
		pst.setString(1,dbname);
		rs = pst.executeQuery();
		rs.next();
		dbid = rs.getInt(1);
		rs.close();
		pst.close();
		// Counts locks on any resource in the test database, not only the two test tables; with a
		// dbid of 7, for example, the filter reads rsc_dbid=7.
		rs = stmt.executeQuery("select count(*) from master.dbo.syslockinfo where rsc_dbid="+dbid);
		rs.next();
		lockCount = rs.getInt(1);
		rs.close();
		stmt.close();
		con.close();
	    } else {
		con = helper.getConnection(dbtype,dbname,host,port,
					   user,password);
		stmt = con.createStatement();
		rs = stmt.executeQuery("select id from sysprogress.systables where tbl='parent'");
		rs.next();
		parentID = rs.getInt(1);
		rs.close();
		rs = stmt.executeQuery("select id from sysprogress.systables where tbl='child'");
		rs.next();
		childID = rs.getInt(1);
		rs.close();
		// With a parent id of 12 and a child id of 13, for example, the filter reads
		// "_Lock-Table"=12 or "_Lock-Table"=13, so locks on any other table are not counted.
		rs = stmt.executeQuery("select count(*) from pub.\"_Lock\" where \"_Lock-Table\"="+parentID+" or "+"\"_Lock-Table\"="+childID);

		rs.next();
		lockCount = rs.getInt(1);
		rs.close();
		stmt.close();
		con.close();
	    }
	} catch(SQLException ex) {
	    if(ex.getErrorCode()!=MSSQLDBEXISTS) {
		System.out.println("SQL Exception received");
		System.out.println("SQLState:   "+ex.getSQLState());
		System.out.println("Message:    "+ex.getMessage());
		System.out.println("Error code: "+ex.getErrorCode());
		System.exit(SQLEXCEPTION);
	    }
	} catch(ClassNotFoundException cnfe) {
	    System.out.println("Unable to instantiate JDBC driver class");
	    System.exit(DRIVERNOTFOUND);
	}
	return lockCount;
    }
		

    /**
     * Runs the test end to end, and each stage builds on the previous one: the XA stage looks up
     * the DataSource bound earlier and reads the tables created just before it.
     */
    public static void main(String[] args) {
	XAConnection xaCon=null;
	XAResource xaRes=null;
	Connection con=null;
	Statement stmt=null;
	PreparedStatement pst1=null;
	PreparedStatement pst2=null;
	ResultSet rs1=null;
	ResultSet rs2=null;
	JTAHelper helper = new JTAHelper();
	XidImpl xid=null;
	LogWriter lw=null;
	String dbtype=null;
	String dbname=null;
	String host=null;
	String service=null;
	String username=null;
	String password=null;
	String spyLogFile=null;
	String spyOnTxt=null;
	String debugLevelText=null;
	boolean spyOn=false;
	boolean xactStarted=false;
	boolean dbCreated=false;
	int debugLevel=0;
	int ret=0;
	int pjunk=0;
	int cjunk=0;
	int parentRecid=0;
	int childRecCount=0;
	int lockCount=0;
	
	// Get the properties
	dbtype = System.getProperty("dbtype", "progress");
	dbname = System.getProperty("dbname", "testdb");
	host = System.getProperty("host","dbhost.example");
	service = System.getProperty("service", "1433");
	username = System.getProperty("username", "sa");
        password = System.getProperty("password", "changeme");
	spyLogFile = System.getProperty("spylogfile", "spy.log");
	spyOnTxt = System.getProperty("spyon", "false");
	debugLevelText = System.getProperty("debuglevel", "0");

	// spyon accepts yes, no, true or false in any letter case. Anything else, such as "on", is
	// reported and treated as false rather than rejected.
	if(!spyOnTxt.equalsIgnoreCase("yes") &&
	   !spyOnTxt.equalsIgnoreCase("no") &&
	   !spyOnTxt.equalsIgnoreCase("true") &&
	   !spyOnTxt.equalsIgnoreCase("false")) {
	    System.out.println("Invalid spy setting "+spyOnTxt);
	    System.out.println("Assuming false");
	    spyOnTxt="false";
	}
	spyOn = spyOnTxt.equalsIgnoreCase("yes") ||
	    spyOnTxt.equalsIgnoreCase("true");
	// Unlike spyon, a bad debug level stops the run before any log writer exists. "7" fails the
	// range check and "abc" fails parsing, and both surface as an IllegalArgumentException with a
	// JTAINVDBGLVL message.
	try {
	    debugLevel = Integer.parseInt(debugLevelText);
	    if((debugLevel<0) || (debugLevel>5)) {
		throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
	    }
	} catch(NumberFormatException nfe) {
	    throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
	}
	// The log writer is built only after the level is validated, and it is handed to the helper so
	// that helper calls log through the same writer.
	lw = new LogWriter(debugLevel);
	lw.logMessage("Starting XAOpenCursorLocks test");

	helper.setLogWriter(lw);

	if(dbtype.equalsIgnoreCase("mssql")) {

	    // Create db (MS SQLServer only)
	    try {
		lw.logMessage("Connecting to MSSql instance");
		// Connects with an empty database name so the create statement runs against the instance
		// instead of the database being created.
		con = helper.getConnection(dbtype,"",host,service,
					   username,password);
		lw.logMessage(3,"Creating statement");
		stmt = con.createStatement();
		lw.logMessage(3,"Creating database");
		stmt.executeUpdate("create database "+dbname);
		lw.logMessage("Database created");
		stmt.close();
		con.close();
		lw.logMessage("Closed statement and connection");
		dbCreated=true;
	    } catch(SQLException ex) {
		// An already existing database (error code MSSQLDBEXISTS) is tolerated. The run continues
		// with dbCreated still false, which later keeps the final drop from removing a database
		// this run did not create.
		if(ex.getErrorCode()!=MSSQLDBEXISTS) {
		    System.out.println("SQL Exception received");
		    System.out.println("SQLState:   "+ex.getSQLState());
		    System.out.println("Message:    "+ex.getMessage());
		    System.out.println("Error code: "+ex.getErrorCode());
		    lw.logMessage("SQL Exception received");
		    lw.logMessage("SQLState:   "+ex.getSQLState());
		    lw.logMessage("Message:    "+ex.getMessage());
		    lw.logMessage("Error code: "+ex.getErrorCode());
		    System.exit(SQLEXCEPTION);
		}
	    } catch(ClassNotFoundException cnfe) {
		lw.logMessage("Unable to instantiate JDBC driver class");
		System.out.println("Unable to instantiate JDBC driver class");
		System.exit(DRIVERNOTFOUND);
	    }
	}

	try {
	    // Bind DataSource using JNDI
	    lw.logMessage("Binding datasource");
	    // The DataSource is bound once here, before the XA stage looks it up by dbname;
	    // unbindSources(dbname) releases it near the end of the run.
	    helper.bindDataSource(dbtype,dbname,host,service,
				  username,password);
	    System.out.println("Bound DataSource");
	    lw.logMessage("Bound datasource");
	} catch(NamingException ne) {
	    lw.logMessage("Naming exception binding DataSource");
	    System.out.println("Naming exception binding DataSource"); 
	    System.exit(NAMINGEXCEPTION);
	} catch(NumberFormatException nfe) {
	    lw.logMessage("Invalid numeric value supplied to DataSource");
	    System.out.println("Invalid numeric value supplied to DataSource");
	    System.exit(INVALIDVALUE);
	} catch(IllegalArgumentException iae) {
	    lw.logMessage("Illegal argument supplied to DataSource");
	    System.out.println("Illegal argument supplied to DataSource");
	    System.exit(ILLEGALARGUMENT);
	}
	// Create tables and insert values
	try {
	    // Tables are created and filled over an ordinary connection, not the XA one, and committed
	    // explicitly, so the branch under test starts with the data already in place.
	    con = helper.getConnection(dbtype,dbname,host,service,
				       username,password);
	    lw.logMessage(3,"Creating statement and prepared statements");
	    stmt = con.createStatement();
	    stmt.executeUpdate("create table parent(f1 integer)");
	    stmt.executeUpdate("create table child(f1 integer, f2 integer)");
	    // Ten parent rows, with f1 running from 0 through 9.
	    stmt.executeUpdate("insert into parent values (0)");
	    stmt.executeUpdate("insert into parent values (1)");
	    stmt.executeUpdate("insert into parent values (2)");
	    stmt.executeUpdate("insert into parent values (3)");
	    stmt.executeUpdate("insert into parent values (4)");
	    stmt.executeUpdate("insert into parent values (5)");
	    stmt.executeUpdate("insert into parent values (6)");
	    stmt.executeUpdate("insert into parent values (7)");
	    stmt.executeUpdate("insert into parent values (8)");
	    stmt.executeUpdate("insert into parent values (9)");
	    // One hundred child rows: for each parent value in f1 there are ten rows with f2 from 0
	    // through 9, so each parent position opens a child cursor of exactly 10 rows.
	    stmt.executeUpdate("insert into child values (0,0)");
	    stmt.executeUpdate("insert into child values (0,1)");
	    stmt.executeUpdate("insert into child values (0,2)");
	    stmt.executeUpdate("insert into child values (0,3)");
	    stmt.executeUpdate("insert into child values (0,4)");
	    stmt.executeUpdate("insert into child values (0,5)");
	    stmt.executeUpdate("insert into child values (0,6)");
	    stmt.executeUpdate("insert into child values (0,7)");
	    stmt.executeUpdate("insert into child values (0,8)");
	    stmt.executeUpdate("insert into child values (0,9)");
	    stmt.executeUpdate("insert into child values (1,0)");
	    stmt.executeUpdate("insert into child values (1,1)");
	    stmt.executeUpdate("insert into child values (1,2)");
	    stmt.executeUpdate("insert into child values (1,3)");
	    stmt.executeUpdate("insert into child values (1,4)");
	    stmt.executeUpdate("insert into child values (1,5)");
	    stmt.executeUpdate("insert into child values (1,6)");
	    stmt.executeUpdate("insert into child values (1,7)");
	    stmt.executeUpdate("insert into child values (1,8)");
	    stmt.executeUpdate("insert into child values (1,9)");
	    stmt.executeUpdate("insert into child values (2,0)");
	    stmt.executeUpdate("insert into child values (2,1)");
	    stmt.executeUpdate("insert into child values (2,2)");
	    stmt.executeUpdate("insert into child values (2,3)");
	    stmt.executeUpdate("insert into child values (2,4)");
	    stmt.executeUpdate("insert into child values (2,5)");
	    stmt.executeUpdate("insert into child values (2,6)");
	    stmt.executeUpdate("insert into child values (2,7)");
	    stmt.executeUpdate("insert into child values (2,8)");
	    stmt.executeUpdate("insert into child values (2,9)");
	    stmt.executeUpdate("insert into child values (3,0)");
	    stmt.executeUpdate("insert into child values (3,1)");
	    stmt.executeUpdate("insert into child values (3,2)");
	    stmt.executeUpdate("insert into child values (3,3)");
	    stmt.executeUpdate("insert into child values (3,4)");
	    stmt.executeUpdate("insert into child values (3,5)");
	    stmt.executeUpdate("insert into child values (3,6)");
	    stmt.executeUpdate("insert into child values (3,7)");
	    stmt.executeUpdate("insert into child values (3,8)");
	    stmt.executeUpdate("insert into child values (3,9)");
	    stmt.executeUpdate("insert into child values (4,0)");
	    stmt.executeUpdate("insert into child values (4,1)");
	    stmt.executeUpdate("insert into child values (4,2)");
	    stmt.executeUpdate("insert into child values (4,3)");
	    stmt.executeUpdate("insert into child values (4,4)");
	    stmt.executeUpdate("insert into child values (4,5)");
	    stmt.executeUpdate("insert into child values (4,6)");
	    stmt.executeUpdate("insert into child values (4,7)");
	    stmt.executeUpdate("insert into child values (4,8)");
	    stmt.executeUpdate("insert into child values (4,9)");
	    stmt.executeUpdate("insert into child values (5,0)");
	    stmt.executeUpdate("insert into child values (5,1)");
	    stmt.executeUpdate("insert into child values (5,2)");
	    stmt.executeUpdate("insert into child values (5,3)");
	    stmt.executeUpdate("insert into child values (5,4)");
	    stmt.executeUpdate("insert into child values (5,5)");
	    stmt.executeUpdate("insert into child values (5,6)");
	    stmt.executeUpdate("insert into child values (5,7)");
	    stmt.executeUpdate("insert into child values (5,8)");
	    stmt.executeUpdate("insert into child values (5,9)");
	    stmt.executeUpdate("insert into child values (6,0)");
	    stmt.executeUpdate("insert into child values (6,1)");
	    stmt.executeUpdate("insert into child values (6,2)");
	    stmt.executeUpdate("insert into child values (6,3)");
	    stmt.executeUpdate("insert into child values (6,4)");
	    stmt.executeUpdate("insert into child values (6,5)");
	    stmt.executeUpdate("insert into child values (6,6)");
	    stmt.executeUpdate("insert into child values (6,7)");
	    stmt.executeUpdate("insert into child values (6,8)");
	    stmt.executeUpdate("insert into child values (6,9)");
	    stmt.executeUpdate("insert into child values (7,0)");
	    stmt.executeUpdate("insert into child values (7,1)");
	    stmt.executeUpdate("insert into child values (7,2)");
	    stmt.executeUpdate("insert into child values (7,3)");
	    stmt.executeUpdate("insert into child values (7,4)");
	    stmt.executeUpdate("insert into child values (7,5)");
	    stmt.executeUpdate("insert into child values (7,6)");
	    stmt.executeUpdate("insert into child values (7,7)");
	    stmt.executeUpdate("insert into child values (7,8)");
	    stmt.executeUpdate("insert into child values (7,9)");
	    stmt.executeUpdate("insert into child values (8,0)");
	    stmt.executeUpdate("insert into child values (8,1)");
	    stmt.executeUpdate("insert into child values (8,2)");
	    stmt.executeUpdate("insert into child values (8,3)");
	    stmt.executeUpdate("insert into child values (8,4)");
	    stmt.executeUpdate("insert into child values (8,5)");
	    stmt.executeUpdate("insert into child values (8,6)");
	    stmt.executeUpdate("insert into child values (8,7)");
	    stmt.executeUpdate("insert into child values (8,8)");
	    stmt.executeUpdate("insert into child values (8,9)");
	    stmt.executeUpdate("insert into child values (9,0)");
	    stmt.executeUpdate("insert into child values (9,1)");
	    stmt.executeUpdate("insert into child values (9,2)");
	    stmt.executeUpdate("insert into child values (9,3)");
	    stmt.executeUpdate("insert into child values (9,4)");
	    stmt.executeUpdate("insert into child values (9,5)");
	    stmt.executeUpdate("insert into child values (9,6)");
	    stmt.executeUpdate("insert into child values (9,7)");
	    stmt.executeUpdate("insert into child values (9,8)");
	    stmt.executeUpdate("insert into child values (9,9)");
	    con.commit();
	    stmt.close();
	    System.out.println("Created tables and inserted records");
	    lw.logMessage(3,"Created tables and inserted records");
	    con.close();
	    lw.logMessage(3,"Closed statement and connection");
	} catch(SQLException ex) {
	    System.out.println("SQL Exception received");
	    System.out.println("SQLState:   "+ex.getSQLState());
	    System.out.println("Message:    "+ex.getMessage());
	    System.out.println("Error code: "+ex.getErrorCode());
	    lw.logMessage("SQL Exception received");
	    lw.logMessage("SQLState:   "+ex.getSQLState());
	    lw.logMessage("Message:    "+ex.getMessage());
	    lw.logMessage("Error code: "+ex.getErrorCode());
	    System.exit(SQLEXCEPTION);
	} catch(ClassNotFoundException cnfe) {
	    lw.logMessage("Unable to instantiate JDBC driver class");
	    System.out.println("Unable to instantiate JDBC driver class");
	    System.exit(DRIVERNOTFOUND);
	}

	try {
	    // Set JDBCSpy attributes as necessary
	    if(spyOn) {
		lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
		// Spy attributes are set on the bound DataSource before the XA connection is obtained from
		// it.
		helper.setDataSourceSpyAttributes(dbtype,dbname,spyLogFile,true,true);
	    }
	    // Start XA transaction
	    lw.logMessage(3,"Obtaining XAConnection");
	    xaCon = helper.getXAConnection(dbname);
	    lw.logMessage(3,"Obtaining XAResource");
	    xaRes = xaCon.getXAResource();
	    lw.logMessage(3,"Obtaining Connection");
	    con = xaCon.getConnection();
	    lw.logMessage(3,"Setting AutoCommit");
	    // Auto-commit is switched off so the statements run as part of the XA branch instead of
	    // committing one by one; isolation is fixed at read committed for the whole run.
	    con.setAutoCommit(false);
	    lw.logMessage(3,"Setting transaction isolation level to Read Committed");
	    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
	    lw.logMessage(3,"Creating Statement and Prepared Statement");
	    stmt = con.createStatement();
	    // The child query is prepared once and re-executed for each parent with a new f1 value.
	    pst2 = con.prepareStatement("select * from child where f1=? order by f2");
	    // Ends any local transaction on the connection before it is associated with the XA branch
	    // started below.
	    con.commit();
	    lw.logMessage("Got XAConnection, XAResource, Connection, Statement and Prepared Statement");
	    System.out.println("Got XAConnection, XAResource, Connection, Statement and Prepared Statement");
	    // The same xid is used for start, suspend, resume, end, prepare and the final commit or
	    // rollback.
	    xid = helper.getXid(1,dbname);
	    lw.logMessage(3,"Got Xid for test");
	    // TMNOFLAGS starts a new branch. xactStarted is set only after start returns, so the catch
	    // blocks attempt a rollback only for a branch that was actually started.
	    xaRes.start(xid,XAResource.TMNOFLAGS);
	    xactStarted=true;
	    System.out.println("Started XA transaction");
	    lw.logMessage(3,"Started XA transaction");
	    // The parent cursor stays open for the whole loop, while an inner cursor is opened for
	    // each parent row.
	    rs1 =stmt.executeQuery("select * from parent order by f1");
	    while(rs1.next()) {
		parentRecid = rs1.getInt(1);
		pst2.setInt(1,parentRecid);
		rs2=pst2.executeQuery();
		childRecCount=0;
		while(rs2.next()) {
		    childRecCount++;
		    // Trace for parent 3: the inner loop counts child rows 1 to 10, suspends and resumes
		    // once when the count reaches 5, then reads rows 6 to 10 through the same cursor after
		    // resumption.
		    if(childRecCount==SUSPENDCOUNT) {
			// TMSUSPEND detaches the connection from the branch without ending it, and TMRESUME
			// with the same xid reattaches it; neither cursor is closed across the pair.
			xaRes.end(xid,XAResource.TMSUSPEND);
			lw.logMessage("Suspended transaction at parent="+parentRecid+", child="+childRecCount);
			System.out.println("Suspended transaction at parent="+parentRecid+", child="+childRecCount);
			xaRes.start(xid,XAResource.TMRESUME);
			lw.logMessage("Resumed transaction");
			System.out.println("Resumed transaction");
		    }
		}
		// Each child cursor is closed before the next parent row is fetched, so at most one child
		// cursor is open at a time.
		rs2.close();
	    }
	    // Count the locks while the transaction is still active
	    lockCount = getLockCount(helper,dbtype,dbname,host,service,
				     username,password);
	    // The parent cursor is still open when the in-transaction count above is taken and is
	    // closed only afterwards.
	    rs1.close();
	    System.out.println("Lock count after transaction: "+lockCount);
	    // TMSUCCESS ends the connection's association with the branch, which must happen before
	    // prepare.
	    xaRes.end(xid,XAResource.TMSUCCESS);
	    System.out.println("Called XAResource.end()");
	    lw.logMessage(3,"Called XAResource.end()");
	    // XA_RDONLY means prepare has already completed the branch. Any other return value than
	    // XA_OK is treated as a failure and leads to rollback. In that case no post-commit lock
	    // count is taken.
	    ret=xaRes.prepare(xid);
	    System.out.println("Called XAResource.prepare()");
	    lw.logMessage(3,"Called XAResource.prepare()");
	    // For a read-only branch there is nothing left to commit, so the post-completion lock
	    // count is taken straight away.
	    if (ret==XAResource.XA_RDONLY) {
		lw.logMessage("XAResource.prepare() returned read-only, transaction completed");
		System.out.println("Transaction completed read-only");
		xactStarted=false;
		lockCount = getLockCount(helper,dbtype,dbname,host,service,
					 username,password);
		System.out.println("Lock count after commit: "+lockCount);
	    } else if (ret!=XAResource.XA_OK) {
		// A failed prepare leads straight to rollback, and no post-completion lock count is taken
		// on this path.
		lw.logMessage("XAResource.prepare() failed with ret code "+ret);
		lw.logMessage("Transaction being rolled back");
		System.out.println("XAResource.prepare() failed with ret code "+ret);
		System.out.println("Transaction being rolled back");
		xaRes.rollback(xid);
		System.out.println("Transaction rolled back");
		lw.logMessage(3,"Transaction rolled back");
	    } else {
		lw.logMessage("XAResource.prepare() succeeded");
		// onePhase is false because the branch has already been prepared above.
		xaRes.commit(xid,false);
		System.out.println("Transaction committed");
		lw.logMessage("Transaction committed");
		// Cleared before counting so that a later SQLException in the cleanup steps does not try
		// to end and roll back a branch that is already committed.
		xactStarted=false;
		lockCount = getLockCount(helper,dbtype,dbname,host,service,
					 username,password);
		System.out.println("Lock count after commit: "+lockCount);
	    }
	    // Statements and the connection are closed before the XAConnection that produced them.
	    stmt.close();
	    pst2.close();
	    con.close();
	    xaCon.close();
	    lw.logMessage(3,"Closed statement, prepared statement, connection and XAConnection");
	    if(spyOn) {
		helper.spyOff(con);
	    }
	    // Removes the bindings for dbname before the database may be dropped.
	    helper.unbindSources(dbname);
	    // The drop runs only when this run created the database, so a database that already
	    // existed at startup (MSSQLDBEXISTS) is left in place.
	    if(dbtype.equalsIgnoreCase("mssql") && dbCreated) {
		// Drop db (MS SQLServer only)
		try {
		    lw.logMessage("Connecting to MSSql instance");
		    // Connects without a database name again, since SQL Server refuses to drop a database
		    // that the dropping connection is currently using.
		    con = helper.getConnection(dbtype,"",host,service,
					       username,password);
		    lw.logMessage(3,"Creating statement");
		    stmt = con.createStatement();
		    lw.logMessage(3,"Dropping database");
		    stmt.executeUpdate("drop database "+dbname);
		    stmt.close();
		    con.close();
		    lw.logMessage("Closed statement and connection");
		} catch(SQLException ex) {
		    System.out.println("SQL Exception received");
		    System.out.println("SQLState:   "+ex.getSQLState());
		    System.out.println("Message:    "+ex.getMessage());
		    System.out.println("Error code: "+ex.getErrorCode());
		    lw.logMessage("SQL Exception received");
		    lw.logMessage(5,"SQLState:   "+ex.getSQLState());
		    lw.logMessage(5,"Message:    "+ex.getMessage());
		    lw.logMessage(5,"Error code: "+ex.getErrorCode());
		    System.exit(SQLEXCEPTION);
		} catch(ClassNotFoundException cnfe) {
		}
	    }
	    lw.logMessage("Test completed");
	} catch(XAException xe) {
	    System.out.println("XAException received");
	    lw.logMessage("XAException received");
	    xe.printStackTrace();
	    // Rollback is attempted only for an open branch: TMFAIL ends the association and marks the
	    // branch for rollback, then rollback discards it. If that also fails, the failure is
	    // reported and the exit code is still XAEXCEPTION.
	    if((xaRes!=null) && xactStarted)  {
		lw.logMessage("Rolling back transaction");
		System.out.println("Rolling back transaction");
		try {
		    xaRes.end(xid,XAResource.TMFAIL);
		    xaRes.rollback(xid);
		} catch(XAException xe2) {
		    lw.logMessage("Unable to complete transaction rollback");
		    System.out.println("Unable to complete transaction rollback");
		}
	    }
	    System.exit(XAEXCEPTION);
	} catch(NamingException ne) {
	    lw.logMessage("Naming exception looking up DataSource");
	    System.out.println("Naming exception looking up DataSource");
	    System.exit(NAMINGEXCEPTION);
	} catch(SQLException ex) {
	    System.out.println("SQL Exception received");
	    System.out.println("SQLState:   "+ex.getSQLState());
	    System.out.println("Message:    "+ex.getMessage());
	    System.out.println("Error code: "+ex.getErrorCode());
	    lw.logMessage("SQL Exception received");
	    lw.logMessage("SQLState:   "+ex.getSQLState());
	    lw.logMessage("Message:    "+ex.getMessage());
	    lw.logMessage("Error code: "+ex.getErrorCode());
	    // Same rollback path as for XAException, taken when a JDBC call fails after the branch has
	    // started; the exit code is SQLEXCEPTION either way.
	    if((xaRes!=null) && xactStarted) {
		lw.logMessage("Rolling back transaction");
		System.out.println("Rolling back transaction");
		try {
		    xaRes.end(xid,XAResource.TMFAIL);
		    xaRes.rollback(xid);
		} catch(XAException xe2) {
		    System.out.println("Unable to complete transaction rollback");
		    lw.logMessage("Unable to complete transaction rollback");
		}
	    }
	    System.exit(SQLEXCEPTION);
	} 
    }
}
