/*
 * Runs three failing statements on one Statement, each in its own try, and prints each caught
 * SQLException chain through printSQLExceptions. The test checks that a later failure's chain does
 * not carry exceptions left from earlier ones, so each printed block should hold exactly one
 * entry. The result is judged by comparing the output with the expected text printed at the end.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*------------------------------------------------------------------------
@(#)tst81423.java 
Resetting the exception chain
----------------------------------------------------------------------------*/
class tst81423
{
    public static void main (String args[])
    {
        System.out.println( "-----------------------tst81423 BEGIN-----------------------" );
        System.out.println( "Aim:To test restting of SQLException chain." );

        String[] params = Common.getList();
	    String driver = params[0];
	    String url = params[1];
	    String user = params[2];
	    String passwd = params[3];
        try
        {
            Class.forName(driver);
	    System.out.println( "\nThe generated output is:\n------------------------" );
            Connection con = DriverManager.getConnection (url, user, passwd);
            con.setAutoCommit(false);

            Statement stmt = con.createStatement();


            // Each statement has its own try, so one failure does not skip the next. The same
            // Statement object is reused, which is what would show stale entries carried over in
            // the chain.
            try
            {
                stmt.execute("FooBar");
            }
            catch (SQLException exp)
            {
                printSQLExceptions(exp);
            }

            try
            {
                // A second syntax error, so its block should match the first one exactly rather
                // than listing two exceptions.
                stmt.execute("QWERTY");
            }
            catch (SQLException exp)
            {
                printSQLExceptions(exp);
            }

            try
            {
                // Valid syntax against a missing table goes through executeQuery, so the expected
                // SQLState and error code differ from the two syntax errors.
                stmt.executeQuery("SELECT FOO FROM BAR");
            }
            catch (SQLException exp)
            {
                printSQLExceptions(exp);
            }

            System.out.println("Expected output is:\n------------------- :");
	    // Three blocks, one per failed call and each numbered only 1; any "SQLException 2" in the
	    // real output means the chain was not reset.
	    System.out.println("### SQLExceptions ###\n"+
					"SQLException 1:\n"+
					"SQLState=2a504\n"+
					"ErrorCode=-20003\n"+
					"Message=Syntax error"+"\n\n\n"+
					"### SQLExceptions ###\n"+
					"SQLException 1:\n"+
					"SQLState=2a504\n"+
					"ErrorCode=-20003\n"+
					"Message=Syntax error"+"\n\n\n"+
					"### SQLExceptions ###\n"+
					"SQLException 1:\n"+
					"SQLState=22506\n"+
					"ErrorCode=-20005\n"+
					"Message=Table/View/Synonym not found ");
        }
        catch (Throwable excp)
        {
            // The catch is for Throwable, so driver-loading and runtime errors also end here and
            // the END banner still prints.
            System.err.println("### Exception ###");
            excp.printStackTrace();
        }
        System.out.println( "-----------------------tst81423 END-----------------------" );
    }

    /**
     * Prints one header, then every exception in the chain numbered from 1, following
     * getNextException until null. A chain of one prints only "SQLException 1", which is what the
     * expected text requires for each call.
     */
    public static void printSQLExceptions(SQLException exp)
    {
        System.out.println("### SQLExceptions ###");
        int count = 0;
        for (SQLException e = exp; null != e; e = e.getNextException())
        {
            count++;
            System.out.println("SQLException " + count + ":");
            System.out.println("SQLState=" + e.getSQLState());
            System.out.println("ErrorCode=" + e.getErrorCode());
            System.out.println("Message=" + e.getMessage());
            System.out.println();
        }
    }
}
