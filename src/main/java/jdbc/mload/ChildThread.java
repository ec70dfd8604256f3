/*
 * Repeatedly runs one table-wide update on its own connection and commits it, logging each
 * statement and any error under a per-thread prefix.
 */
package jdbc.mload;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

class ChildThread extends Thread {

    Connection m_con = null;
    String m_name = null;
    
    public ChildThread(Connection con, String name) {
        m_con = con;
        // A name such as "Child-3" becomes the prefix "QA(Child-3): ".
        m_name = "QA(" + name + "): ";
    }

    void executeSql(Statement stmt, String sql) {
        try {
        	System.out.println(m_name + sql);
            stmt.executeUpdate(sql);        
        } catch (SQLException e1) {
        	System.out.println(m_name + "Exception: " + e1.getMessage() +
        		 "\nState: " + e1.getSQLState() + "\nErrorCode: " + e1.getErrorCode());
        }
    }

    public void run() {
    	try {
	    	Statement stmt = m_con.createStatement();	    	
	    	// A failed update is only logged by executeSql, so this loop ends only when
	    	// createStatement or commit throws.
	    	while(true) {
	    		executeSql(stmt, "update pub.customer set state='NH'");
                m_con.commit();
	    	}
	    	
    	} catch(SQLException e1) {
    		System.out.println("QA(child): Exception: " + e1.getMessage() +
    		 "\nState: " + e1.getSQLState() + "\nErrorCode: " + e1.getErrorCode());
    	}	
    }
}
