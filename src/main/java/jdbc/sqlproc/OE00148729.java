/*
 * Tests how DatabaseMetaData.getTables and getProcedures treat the pattern characters _ and %, and
 * their backslash-escaped forms. The constructor first grants RESOURCE to three users and then
 * reconnects as testuser. Next, setUp creates tables and procedures under testuser, t_stuser and
 * t%, and getProcedures prints each metadata result next to the row count it expects. The methods
 * share the con, stmt, rs and dbmd fields, so the order matters: con and dbmd must be set before
 * testPatternMatching runs, and setUp must run before the queries.
 */
package jdbc.sqlproc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class OE00148729 {

    //instance variables initialized in constructor
    String driver;
    String url;
    String username;
    String password;

    /**
     * con and stmt are replaced as the program switches users, rs holds the current metadata
     * result, and dbmd is read by the queries.
     */
    Connection con=null;
    Statement stmt=null;
    ResultSet rs = null;
    DatabaseMetaData dbmd  = null;

    /**
     * Each user name is also a schema name. t_stuser and t% contain the pattern characters _ and
     * %, so each works both as a literal name and as a search pattern.
     */
    String schemaName = "testuser";
    String schemaName2 ="t_stuser";
    /**
     * The Java literal yields t\_stuser, where the escaped underscore is literal, so as a pattern
     * it matches only t_stuser.
     */
    String schemaName2A =  "t\\_stuser";
    String schemaName3 = "t%";
    String schemaName3A="t\\%";

    //***********************************************************************
    //main program execution begins here
    //***********************************************************************
    public static void main(String args[]) throws ClassNotFoundException {

        // A failure thrown from the constructor is caught here, and its message is printed to
        // stderr when it has one.
        try {
            new OE00148729();
        } catch(Throwable t)    {
            if (t.getMessage()!=null)
                System.err.println(t.getMessage());
        }
    }

    public OE00148729() throws ClassNotFoundException {

        try {
            String list[] = Common.getList();
            driver = list[0];
            url = list[1];
            username = list[2];
            password = list[3];

            System.out.println("instantiating driver");
            Class.forName(driver);

            System.out.println("creating connection");
            con = DriverManager.getConnection(url, username, password);
            con.setAutoCommit(true);

            String command = null;

            stmt = con.createStatement();

            // Grant RESOURCE to every user name used by this program

            command = "GRANT RESOURCE TO " + schemaName;
            stmt.executeUpdate(command);
            command = "GRANT RESOURCE TO " + schemaName2;
            stmt.executeUpdate(command);
            // The name with the percent sign is passed in single quotes; the other two names are
            // passed bare.
            command = "GRANT RESOURCE TO '" + schemaName3 + "'" ;
            stmt.executeUpdate(command);

            stmt.close();
            con.close();

            // Reconnect as the first test user

            con = DriverManager.getConnection(url, schemaName, "");

            // dbmd belongs to the testuser connection. setUp also uses that connection to create
            // testuser's objects, so it must be set before testPatternMatching runs.
            dbmd = con.getMetaData();

            // test the DatabaseMetaData pattern matching methods 

            testPatternMatching();

            con.close();

            System.out.println("");
            System.out.println("Program exits successfully");
        }//end of try

        catch (SQLException ex) {
            System.err.println(ex.getMessage());
        }//end of catch
    }//end of constructor

    private void testPatternMatching() {

        try {
            System.out.println();
            System.out.println("Database Metadata pattern matching Test begins.");
            System.out.println();
            System.out.println("The OE escape char is a \\, check the metaData");
            // The escaped patterns in getProcedures are written with a backslash, so their
            // expected counts hold only if this prints a backslash.
            System.out.println("  The OE escape character = " + dbmd.getSearchStringEscape());
            // The queries look for the objects setUp creates. A setUp error is printed and the
            // queries still run.
            setUp();
            getProcedures();   
            System.out.println();
            System.out.println("Database MetadataPattern matching test completes successfully.");
	}
	catch ( SQLException e ) {
	    System.out.println( " Error = " + e.getErrorCode() + "  " + e.getMessage());
	}
    }	// end of testPatternMatching()


//Create the database items used by the pattern matching tests.
	private void setUp() {

	    try {
	//TABLES
		System.out.println();
		System.out.println("DB setup in progress.");
		// Objects created here go into the testuser schema because con is connected as that user.
		stmt = con.createStatement();
		
// Drop Tables, in case that they already exist.  Otherwise, do nothing.
		try {
		    // Drop errors are ignored so that a rerun starts from fresh objects, and a missing
		    // object does not stop the setup.
		    stmt.executeUpdate("DROP TABLE TABLE_1");
		} catch (SQLException ex) {}
		try {
		    stmt.executeUpdate("DROP TABLE TABLE11");
		} catch (SQLException ex) {}
		try {
		    stmt.executeUpdate("DROP TABLE \"TABLE%\"");
		} catch (SQLException ex) {}


// Create tables and insert values to be used in unit tests
		stmt.executeUpdate("CREATE TABLE TABLE_1 (table_1C1 int, table_1C2 int)");
		stmt.executeUpdate("INSERT INTO TABLE_1 VALUES (1,1)");
                stmt.executeUpdate("INSERT INTO TABLE_1 VALUES (2,2)");

		stmt.executeUpdate("CREATE TABLE TABLE11 (table11C1 int, table11C2 int)");
		stmt.executeUpdate("INSERT INTO TABLE11 VALUES (11,11)");
		stmt.executeUpdate("INSERT INTO TABLE11 VALUES (22,22)");

		// The double quotes make the percent sign part of the table name.
		stmt.executeUpdate("CREATE TABLE \"TABLE%\" (\"TABLE%1\" int,\" TABLE%2\" int)");
		stmt.executeUpdate("INSERT INTO \"TABLE%\" VALUES (111,111)");
		stmt.executeUpdate("INSERT INTO \"TABLE%\" VALUES (222,222)");

	//PROCEDURES
		String PROC_1 = "create procedure PROC_1(OUT col_1 BIT) \n"
        	                + "BEGIN\n"
				+ "col_1 = new Boolean(false); \n"
        	                + " END" ;

		String PROC11 = "create procedure PROC11(OUT col11 BIT) \n"
                        	        + "BEGIN\n"
					+ "col11 = new Boolean(false); \n"
                        	        + " END" ;
	     
// Drop Procedures in case they already exist.  Otherwise, do nothing.
		try {
		    stmt.execute("DROP PROCEDURE PROC_1");
		} catch (SQLException e) {}

                stmt.execute(PROC_1);

		try {
		    stmt.execute("DROP PROCEDURE PROC11");
		} catch (SQLException e) {}

                stmt.execute(PROC11);


		String PROC31 = "create procedure PROCEDURE31(OUT col BIT) \n"
                                + "BEGIN\n"
				+ "col = new Boolean(false); \n"
                                + " END" ;

		try {
		    stmt.execute("DROP PROCEDURE PROCEDURE31"); 
		} catch (SQLException e) {}

			stmt.execute(PROC31) ;

		stmt.close();

  
// SCHEMA 2   useris = t_stuser
		Connection conTmp = DriverManager.getConnection(url, schemaName2, "");
		stmt = conTmp.createStatement();	

	//These tables exist under schema t_stuser
// Drop Tables in case they already exist. Otherwise, do nothing.
		try {
		    stmt.executeUpdate("DROP TABLE TABLE21");
		} catch (SQLException ex2) {}

// Create tables and insert values to be used in unit tests
		stmt.executeUpdate("CREATE TABLE TABLE21 (table21C1 int, table21C2 int)");
		stmt.executeUpdate("INSERT INTO TABLE21 VALUES (111,111)");
                stmt.executeUpdate("INSERT INTO TABLE21 VALUES (222,222)");

	//These procedures exist under schema t_stuser
		String PROC21 = "create procedure PROC21(OUT col21 BIT) \n"
                        	        + "BEGIN\n"
					+ "col21 = new Boolean(false); \n"
                        	        + " END" ;
// Drop Procedures in case they already exist. Otherwise, do nothing.
		try {
		    stmt.execute("DROP PROCEDURE PROC21");
		} catch (SQLException e) {}

                stmt.execute(PROC21);

//end SCHEMA2
		stmt.close();
		conTmp.close();

// SCHEMA3 useris = t%
		conTmp = DriverManager.getConnection(url, schemaName3, "");
		stmt = conTmp.createStatement();	
		
		//These tables exist under schema t%
// Drop Tables in case they already exist. Otherwise, do nothing.
		try {
		    stmt.executeUpdate("DROP TABLE TABLE31");
		} catch (SQLException ex2) {}

// Create tables and insert values to be used in unit tests
		stmt.executeUpdate("CREATE TABLE TABLE31 (table31C1 int, table31C2 int)");
		stmt.executeUpdate("INSERT INTO TABLE31 VALUES (1111,1111)");
                stmt.executeUpdate("INSERT INTO TABLE31 VALUES (2222,2222)");

		conTmp.commit();
		stmt.close();
		conTmp.close();
	    } catch (SQLException e) {
		System.out.println( " Error = " + e.getErrorCode() + "  " + e.getMessage());
	    }
	}	// end of setUp()


//Run the getTables and getProcedures pattern matching queries and print the results.
	private void getProcedures() {

            try {
                System.out.println();
                System.out.println();
                System.out.println("getTables PATTERN MATCHING TEST:");
                System.out.println();
                System.out.println("getTables with underscore pattern match on Catalog = s_k.  Should return 5 results.");
                // Columns 1 to 4 of a getTables row are catalog, schema, table name and table
                // type. All three calls use the schema pattern t%, so only the catalog argument
                // changes: s__, then s_\_, then s\_k.
                rs = dbmd.getTables("s__", schemaName3, null, null);

                while(rs.next()) {
                    System.out.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3) + "\t" + rs.getString(4));
                }

                rs.close();

                System.out.println();
                System.out.println();
                System.out.println("getTables PATTERN MATCHING TEST:");
                System.out.println();
                System.out.println("getTables with NO underscore pattern match on Catalog = s_\\_.  Should return 0 results.");
                rs = dbmd.getTables("s_\\_", schemaName3, null, null);

                while(rs.next()) {
                    System.out.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3) + "\t" + rs.getString(4));
                }

                rs.close();

                System.out.println();
                System.out.println();
                System.out.println("getTables PATTERN MATCHING TEST:");
                System.out.println();
                System.out.println("getTables with NO underscore pattern match on Catalog = s\\_k.  Should return 5 results.");
                rs = dbmd.getTables("s\\_k", schemaName3, null, null);

                while(rs.next()) {
                    System.out.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3) + "\t" + rs.getString(4));
                }

                rs.close();

                System.out.println();
                System.out.println();
                System.out.println("getProcedures PATTERN MATCHING TEST:");
                System.out.println();
                System.out.println("  I cannot test an sp with a % in the schema or procedure name since the SP class is named");
                System.out.println("  schemaName_procedureName_SP and the java compiler will not allow a % in it.");

                System.out.println();
                System.out.println("  SCHEMA PATTERN MATCH TEST");
                System.out.println();
                System.out.println("  getProcedure with underscore pattern match on Schema = t_stuser.  Should return 4 results.");
                // _ matches any one character, so testuser also matches t_stuser (e for _). That
                // gives testuser's three procedures plus PROC21, four in total.
                rs = dbmd.getProcedures(null, schemaName2, null);

                while(rs.next()) {
                    // Columns 2 and 3 of a getProcedures row are the procedure's schema and its
                    // name.
                    System.out.println("    Result Schema Name = " + rs.getString(2) + " Proc Name = " + rs.getString(3));
                }

                rs.close();

                System.out.println();
                System.out.println("  getProcedure with percent pattern match on Schema = t%.  Should return 4 results.");
                // t% matches testuser, t_stuser and t%. Only the first two hold procedures, so the
                // count is 3 + 1 = 4.
                rs = dbmd.getProcedures(null, schemaName3, null);

                while(rs.next()) {
                    System.out.println("    Result Schema Name = " + rs.getString(2) + " Proc Name = " + rs.getString(3));
                }

                rs.close();

                System.out.println();
                System.out.println("  getProcedure with NO underscore pattern match on Schema = t\\_stuser.  Should return 1 results.");
                // With the underscore escaped, only schema t_stuser matches, so PROC21 is the
                // single result.
                rs = dbmd.getProcedures(null, schemaName2A, null);

                while(rs.next()) {
                    System.out.println("    Result Schema Name = " + rs.getString(2) + " Proc Name = " + rs.getString(3));
                }

                rs.close();

                System.out.println();
                System.out.println("  PROCEDURE PATTERN MATCH TEST");
                System.out.println();
                System.out.println("  getProcedure with underscore pattern match on Procedure = PROC_1.  Should return 3 results.");
                // PROC_1 matches PROC_1, PROC11 and PROC21, with the _ taking _, 1 and 2.
                // PROCEDURE31 is too long to match, so the count is 3.
                rs = dbmd.getProcedures(null, null, "PROC_1");

                while(rs.next()) {
                    System.out.println("    Result Schema Name = " + rs.getString(2) + " Proc Name = " + rs.getString(3));
                }

                rs.close();

                System.out.println();
                System.out.println("  getProcedure with percent pattern match on Procedure = PROC%.  Should return 4 results.");
                // PROC% also takes PROCEDURE31, so the count is 4.
                rs = dbmd.getProcedures(null, null, "PROC%");

                while(rs.next()) {
                    System.out.println("    Result Schema Name = " + rs.getString(2) + " Proc Name = " + rs.getString(3));
                }

                rs.close();

                System.out.println();
                System.out.println("  getProcedure with NO underscore pattern match on Procedure = PROC\\_1.  Should return 1 results.");
                // The Java literal yields PROC\_1, which matches only the procedure literally
                // named PROC_1.
                rs = dbmd.getProcedures(null, null, "PROC\\_1");

                while(rs.next()) {
                    System.out.println("    Result Schema Name = " + rs.getString(2) + " Proc Name = " + rs.getString(3));
                }

                rs.close();
            } catch(SQLException e) {
                System.out.println(" Error = " + e.getErrorCode() + "  " + e.getMessage());
            }
    }	// end of getProcedures()
}    //end of class OE00148729
