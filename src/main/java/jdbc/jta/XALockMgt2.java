/*
 * Runs a command-line test that opens two XA branches, each on its own connection to the same
 * database, and checks how the lock taken by dropping a table in the first branch affects the
 * second. main reads settings from system properties, binds a DataSource through JTAHelper, and
 * then obtains two XAConnections with their XAResources, Connections and Statements. It then
 * drives branch 1 through start, drop, end, prepare and commit or rollback, and tries to start
 * branch 2 at each of those stages. Failures of the early branch-2 attempts are caught and printed
 * in place. Other XA, naming or SQL failures roll back any branch flagged as started and end the
 * process with an exit code.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Title:        XALockMgt2<P>
 * Description:  Excercises a JDBC XA DataSource, performs<BR>
 * two XA transactions.  Drop and select table.  This class <p>
 * reads its settings from system properties.  If a property is not supplied, <p>
 * the following defaults are assumed:<BR>
 * <ol>
 * <LI>  dbtype                 progress
 * <LI>  dbname                 testdb
 * <LI>  host                   localhost
 * <LI>  service                9999
 * <LI>  username               ccall
 * <LI>  password               xxx
 * <LI>  spylogfile             spy.log
 * <LI>  spyon                  false
 * <LI>  debuglevel             0
 * </ol>
 * If spyon is yes or true, the JDBCSpy attributes are set on the DataSource.
 *
 */

class XALockMgt2 {
        /*************************************
        *                                    *
        *          Class variables           *
        *                                    *
        *************************************/
        public static final int TESTSUCCESS = 0;
        /**
         * Process exit codes passed to System.exit; the failure paths in main use NAMINGEXCEPTION,
         * INVALIDVALUE, ILLEGALARGUMENT, XAEXCEPTION and SQLEXCEPTION.
         */
        public static final int TESTFAILURE = 1;
        public static final int NAMINGEXCEPTION = 2;
        public static final int INVALIDVALUE = 3;
        public static final int ILLEGALARGUMENT = 4;
        public static final int XAEXCEPTION = 5;
        public static final int SQLEXCEPTION = 6;
        public static final int DRIVERNOTFOUND = 7;
        public static final int INTERNALERROR = 8;

        public static final int PRORECLOCK = -210015;
        public static final int PROTABLOCK = -210005;
        public static final int PROREADONLY = -20105;
        public static final int PROSCHLOCK = -210065;
        public static final int PROTABNOTFOUND = -20005;
        public static final int PROTABLEEXISTS = -20041;

        /**
         * Fallback values handed to System.getProperty when a property is absent; the spyon
         * property falls back to DEFSPYTXT.
         */
        public static final String DEFDBTYPE = "progress";
        public static final String DEFDBNAME = "testdb";
        public static final String DEFUSERNAME = "ccall";
        public static final String DEFHOST = "localhost";
        public static final String DEFSERVICE = "9999";
        public static final String DEFPASSWORD = "xxx";
        public static final String DEFLOGFILE = "spy.log";
        public static final String DEFSPYTXT = "false";
        public static final String DEFDEBUGLEVEL = "0";
        public static final String DEFSPYSWITCH = "false";

        public static void main(String[] args) {
                /*************************************
                *                                    *
                *           Object variables         *
                *                                    *
                *************************************/
                XAConnection xaCon1 = null;
                XAResource xaRes1 = null;
                Connection con1 = null;
                Statement stmt1 = null;
                XAConnection xaCon2 = null;
                XAResource xaRes2 = null;
                Connection con2 = null;
                Statement stmt2 = null;
                ResultSet rs1 = null;
                ResultSet rs2 = null;
                ResultSetMetaData rsmd = null;
                // The helper binds and looks up the DataSource and builds the Xids, so every
                // connection and Xid below comes through it.
                JTAHelper helper = new JTAHelper();
                XidImpl xid1 = null;
				XidImpl xid2 = null;
                LogWriter lw = null;
                /*************************************
                *                                    *
                *           String variables         *
                *                                    *
                *************************************/
                String dbtype = null;
                String dbname = null;
                String host = null;
                String service = null;
                String username = null;
                String password = null;
                String spyLogFile = null;
                String spyOnTxt = null;
                String debugLevelText = null;
                System.getProperty("user.name");
                /*************************************
                *                                    *
                *          boolean variables         *
                *                                    *
                *************************************/
                boolean spyOn = false;
                // These flags tell the outer catch handlers which branch still needs end(TMFAIL)
                // and rollback; each is set only after its start call returns and cleared once the
                // branch is completed.
                boolean xact1Started = false;
                boolean xact2Started = false;
                /*************************************
                *                                    *
                *           int variables            *
                *                                    *
                *************************************/
                int ncols = 0;
                int debugLevel = 0;
                int ret = 0;
                int recordCount = -1;

            /*
             *  Read settings from system properties, falling back to defaults
             */
            dbtype = System.getProperty("dbtype",DEFDBTYPE);
            dbname = System.getProperty("dbname",DEFDBNAME);
            host = System.getProperty("host",DEFHOST);
            service = System.getProperty("service",DEFSERVICE);
            username = System.getProperty("username",DEFUSERNAME);
            password= System.getProperty("password",DEFPASSWORD);
			spyLogFile = System.getProperty("spylogfile",DEFLOGFILE);
			spyOnTxt = System.getProperty("spyon",DEFSPYTXT);
            debugLevelText = System.getProperty("debuglevel",DEFDEBUGLEVEL);
            // Any spyon text other than yes, no, true or false (case ignored) is reported and
            // replaced with "false", so spyOn below is true only for yes or true.
            if((spyOnTxt.equalsIgnoreCase("yes")==false) &&
                    (spyOnTxt.equalsIgnoreCase("no")==false) &&
                        (spyOnTxt.equalsIgnoreCase("true")==false) &&
                            (spyOnTxt.equalsIgnoreCase("false")==false)) {
                System.out.println("Invalid spy setting " + spyOnTxt);
                System.out.println("Assuming false");
                spyOnTxt = "false";
            }
			spyOn = (spyOnTxt.equalsIgnoreCase("yes")||spyOnTxt.equalsIgnoreCase("true"));
            /*
             * test what was supplied for debugging level
             */
            try {
                // A non-numeric level, or one outside 0 to 5, throws IllegalArgumentException out
                // of main before anything is bound. For example "7" fails the range check and
                // "abc" fails parseInt. The range exception is not caught below, because it is not
                // a NumberFormatException.
                debugLevel = Integer.parseInt(debugLevelText);
                if((debugLevel < 0) || (debugLevel > 5)) {
                    throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
                }
            }
            catch(NumberFormatException nfe) {
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
            }

            /*
             *  Set up LogWriter and associate with helper object
             */
            lw = new LogWriter(debugLevel);
			lw.logMessage("Starting XALockMgt2 test");
			helper.setLogWriter(lw);

            try {
				lw.logMessage("Binding datasource");
				// Each bind failure ends the process with its own exit code. NumberFormatException
				// must be caught before IllegalArgumentException because it is a subclass; the
				// reverse order would not compile.
				helper.bindDataSource(dbtype,dbname,host,service,username,password);
				System.out.println("Bound DataSource");
				lw.logMessage("Bound datasource");
            }
            catch(NamingException ne) {
				lw.logMessage("Naming exception binding DataSource");
				System.out.println("Naming exception binding DataSource");
				System.exit(NAMINGEXCEPTION);
            }
            catch(NumberFormatException nfe) {
				lw.logMessage("Invalid numeric value supplied to DataSource");
				System.out.println("Invalid numeric value supplied to DataSource");
				System.exit(INVALIDVALUE);
            }
            catch(IllegalArgumentException iae) {
				lw.logMessage("Illegal argument supplied to DataSource");
				System.out.println("Illegal argument supplied to DataSource");
				System.exit(ILLEGALARGUMENT);
            }

			try {
				// Spy attributes are applied before any XAConnection is obtained from the
				// DataSource.
				if(spyOn==true) {
					lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
					helper.setDataSourceSpyAttributes(dbtype,dbname,spyLogFile,true,true);
				}
				lw.logMessage(3,"Obtaining first XAConnection");
				// Two separate XAConnections give two independent XAResources and sessions, so
				// branch 2 can contend with locks held by branch 1.
				xaCon1 = helper.getXAConnection(dbname);
				lw.logMessage(3,"Obtaining second XAConnection");
				xaCon2 = helper.getXAConnection(dbname);
				lw.logMessage(3,"Obtaining first XAResource");
				xaRes1 = xaCon1.getXAResource();
				lw.logMessage(3,"Obtaining second XAResource");
				xaRes2 = xaCon2.getXAResource();
				lw.logMessage(3,"Obtaining first Connection");
				con1 = xaCon1.getConnection();
				lw.logMessage(3,"Obtaining second Connection");
				con2 = xaCon2.getConnection();
				lw.logMessage(3,"Setting AutoCommit to false on first connection");
				// With auto-commit off, the drop and the select are not committed on their own and
				// stay under the control of their XA branches.
				con1.setAutoCommit(false);
				lw.logMessage(3,"Setting AutoCommit to false on second connection");
				con2.setAutoCommit(false);
				lw.logMessage(3,"Creating first Statement");
				stmt1 = con1.createStatement();
				lw.logMessage(3,"Creating second Statement");
				stmt2 = con2.createStatement();
				lw.logMessage("Got 2 XAConnection, XAResource, Connection and Statement");
				System.out.println("Got 2 XAConnection, XAResource, Connection and Statement");
				// One Xid per branch, requested with 1 and 2 for the same database name.
				xid1 = helper.getXid(1,dbname);
				lw.logMessage(3,"Got first Xid for test");
				xid2 = helper.getXid(2,dbname);
				lw.logMessage(3,"Got second Xid for test");

				/**********************************************
				*                                             *
				*    Open transaction 1                       *
				*                                             *
				**********************************************/
				xaRes1.start(xid1, XAResource.TMNOFLAGS);
				xact1Started = true;
				System.out.println("Started first XA transaction");
				lw.logMessage(3,"Started first XA transaction");

				/**********************************************
				*                                             *
				*    Drop table Tdrop, exclusive schema lock  *
				*                                             *
				**********************************************/
				System.out.println("XT1 drop table, acquire exclusive schema lock");
				lw.logMessage("XT1 drop table, acquire exclusive schema lock");
				// The drop runs inside branch 1 and stays uncommitted, so the exclusive schema
				// lock it takes is held until branch 1 completes.
				stmt1.executeUpdate("drop table pub.Tdrop");

				/**********************************************
				*                                             *
				*  Open transaction 2, this should be an error*
				*                                             *
				**********************************************/
				try {
					System.out.println("XT1 is not end");
					System.out.println("start transaction XT2, expect error");
					lw.logMessage("XT1 is not end");
					lw.logMessage("start transaction XT2, expect error");
					// Branch 1 is still associated with its connection here. An XAException from
					// this start is printed and the test goes on. Any other failure falls through
					// to the outer handlers.
					xaRes2.start(xid2, XAResource.TMNOFLAGS);
				}
				catch(XAException xe) {
					System.out.println("XAException received");
					lw.logMessage("XAException received");
					xe.printStackTrace();
				}

				/**********************************************
				*                                             *
				*  End transaction 1                          *
				*                                             *
				**********************************************/
				xaRes1.end(xid1,XAResource.TMSUCCESS);

				/**********************************************
				*                                             *
				*  Open transaction 2, this should be an error*
				*                                             *
				**********************************************/
				try {
					System.out.println();
					System.out.println("XT1 was ended, but not commit/rollback");
					System.out.println("start transaction XT2, expect error");
					lw.logMessage("XT1 was ended, but not commit/rollback");
					lw.logMessage("start transaction XT2, expect error");
					// If this start succeeds, the select on pub.Tselect is where a conflict with
					// branch 1's lock would surface as a SQLException; the result set is closed on
					// both the success and the error path.
					xaRes2.start(xid2, XAResource.TMNOFLAGS);
					rs2 = stmt2.executeQuery("select * from pub.Tselect order by id");
					rs2.close();
				}
				catch (SQLException ex) {
					System.out.println ("SQL Exception received");
					System.out.println ("SQLState:   " + ex.getSQLState());
					System.out.println ("Message:    " + ex.getMessage());
					System.out.println ("Error code: " + ex.getErrorCode());
					lw.logMessage ("SQL Exception received");
					lw.logMessage ("SQLState:   " + ex.getSQLState());
					lw.logMessage ("Message:    " + ex.getMessage());
					lw.logMessage ("Error code: " + ex.getErrorCode());
					// rs2 is still null if executeQuery threw, so it is closed only when a result
					// set was returned.
					if (rs2 != null) {
						rs2.close();
					}
				}				
				catch(XAException xe) {
					System.out.println("XAException received");
					lw.logMessage("XAException received");
					xe.printStackTrace();
				}
			
				/*************************************************
                *    Prepare and commit/rollback transaction 1   *
                *************************************************/		

				ret = xaRes1.prepare(xid1);
				if(ret!=XAResource.XA_OK){
					System.out.println("XT1 has sth. wrong !!!, rollback");
					lw.logMessage("XT1 has sth wrong !!!, rollback");			
					xaRes1.rollback(xid1);
				}else{
					System.out.println("XT1 commit, table is permanent dropped");
					lw.logMessage("XT1 commit, table is permanent dropped");			
					xaRes1.commit(xid1, false);
				}
				// Branch 1 is complete on both paths, so the outer handlers must not try to end or
				// roll it back again.
				xact1Started = false;		
			

				/**********************************************
				*                                             *
				*  Open transaction 2, this should be ok      *
				*                                             *
				**********************************************/
				try {
					System.out.println();
					System.out.println("XT1 was commited, release exclusive lock");
					System.out.println("XT2 start and select table, should pass");
					lw.logMessage("XT1 was commited, release exclusive lock");
					lw.logMessage("XT2 start and select table, should pass");
					// Branch 1 has been committed or rolled back, so its lock is released and this
					// start and select are expected to succeed.
					xaRes2.start(xid2, XAResource.TMNOFLAGS);

					System.out.println("XT2 ...");
					xact2Started = true;

					// Each row is printed with its columns tab-separated, indexing from 1 to ncols
					// because JDBC columns are 1-based. For example, a two-column row (1, a)
					// prints "1", a tab, "a" and a tab, then a line break.
					rs2 = stmt2.executeQuery("select * from pub.Tselect order by id");
					rsmd = rs2.getMetaData();
					ncols = rsmd.getColumnCount();
					while (rs2.next()) {
						for (int i = 1; i <= ncols; i++) {
							System.out.print(rs2.getString(i) + "\t");
						}
						System.out.println();
					}
					rs2.close();
					System.out.println();
				}
				catch (SQLException ex) {
					// Reports the failure in the same format as the outer handler but lets the
					// test go on to end branch 2.
					System.out.println ("SQL Exception received");
					System.out.println ("SQLState:   " + ex.getSQLState());
					System.out.println ("Message:    " + ex.getMessage());
					System.out.println ("Error code: " + ex.getErrorCode());
					lw.logMessage ("SQL Exception received");
					lw.logMessage ("SQLState:   " + ex.getSQLState());
					lw.logMessage ("Message:    " + ex.getMessage());
					lw.logMessage ("Error code: " + ex.getErrorCode());
					if (rs2 != null) {
						rs2.close();
					}
				}
				catch(XAException xe) {
					System.out.println("XAException received");
					lw.logMessage("XAException received");
					xe.printStackTrace();
				}

				/**********************************************
				*                                             *
				*  End and roll back transaction 2            *
				*                                             *
				**********************************************/
				xaRes2.end(xid2, XAResource.TMSUCCESS);
				// A read-only prepare already completes the branch; otherwise it is rolled back,
				// so the select leaves no lasting effect.
				ret = xaRes2.prepare(xid2);
				if(ret==XAResource.XA_OK) {
					xaRes2.rollback(xid2);
				}
				// Cleared only after prepare and any rollback have returned, so a failure between
				// start and here still triggers cleanup of branch 2.
				xact2Started = false;

				/**********************************************
				*                                             *
				*  Close statement, connection and xaconnection*
				*                                             *
				**********************************************/

				stmt1.close();
				con1.close();
				xaCon1.close();

				stmt2.close();
				con2.close();
				xaCon2.close();

				// Runs only when spy attributes were set on the DataSource above.
				if(spyOn==true) {
					helper.spyOff(con1);
					helper.spyOff(con2);
				}

				/*
				*   Unbind here
				*/
				helper.unbindSources(dbname);
			    lw.logMessage("Test completed");
			}
			catch(XAException xe) {
				System.out.println("XAException received");
				lw.logMessage("XAException received");
				xe.printStackTrace();
				/*   rollback transaction 1 */
				if(xaRes1!=null && xact1Started==true) {
					lw.logMessage("Rolling back first transaction");
					System.out.println("Rolling back first transaction");
					try {
						// TMFAIL marks the branch as failed so that the following rollback applies
						// to it.
						xaRes1.end(xid1,XAResource.TMFAIL);
						xaRes1.rollback(xid1);
					}
					catch(XAException xe2) {
						lw.logMessage("Unable to complete first transaction rollback");
						System.out.println("Unable to complete first transaction rollback");
					}
				}
				/*   rollback transaction 2 */
				if(xaRes2!=null && xact2Started==true) {
					lw.logMessage("Rolling back second transaction");
					System.out.println("Rolling back second transaction");
					try {
						xaRes2.end(xid2,XAResource.TMFAIL);
						xaRes2.rollback(xid2);
					}
					catch(XAException xe2) {
						lw.logMessage("Unable to complete second transaction rollback");
						System.out.println("Unable to complete second transaction rollback");
					}
				}
                System.exit(XAEXCEPTION);
			}
			catch(NamingException ne) {
				lw.logMessage("Naming exception looking up DataSource");
				System.out.println("Naming exception looking up DataSource");
                System.exit(NAMINGEXCEPTION);
			}
            catch (SQLException ex) {
                System.out.println ("SQL Exception received");
                System.out.println ("SQLState:   " + ex.getSQLState());
                System.out.println ("Message:    " + ex.getMessage());
                System.out.println ("Error code: " + ex.getErrorCode());
				lw.logMessage ("SQL Exception received");
				lw.logMessage ("SQLState:   " + ex.getSQLState());
				lw.logMessage ("Message:    " + ex.getMessage());
				lw.logMessage ("Error code: " + ex.getErrorCode());
				/*   rollback transaction 1 */
				if(xaRes1!=null && xact1Started==true) {
					lw.logMessage("Rolling back first transaction");
					System.out.println("Rolling back first transaction");
					try {
						xaRes1.end(xid1,XAResource.TMFAIL);
						xaRes1.rollback(xid1);
					}
					catch(XAException xe2) {
						lw.logMessage("Unable to complete first transaction rollback");
						System.out.println("Unable to complete first transaction rollback");
					}
				}
				/*   rollback transaction 2 */
				if(xaRes2!=null && xact2Started==true) {
					lw.logMessage("Rolling back second transaction");
					System.out.println("Rolling back second transaction");
					try {
						xaRes2.end(xid2,XAResource.TMFAIL);
						xaRes2.rollback(xid2);
					}
					catch(XAException xe2) {
						lw.logMessage("Unable to complete second transaction rollback");
						System.out.println("Unable to complete second transaction rollback");
					}
				}
                System.exit(SQLEXCEPTION);
            }
        }
}
