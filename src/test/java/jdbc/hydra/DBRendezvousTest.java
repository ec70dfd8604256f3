/*
 * Creates the tables DBRendezvous reads, then drives one rendezvous point through a connection
 * made with the OpenEdge driver class. The test creates point 1, joins it, checks the member row
 * for user 7, leaves, and checks that the row is gone and the member count is back to zero.
 */
package jdbc.hydra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** A member joins a rendezvous point and leaves it again, through the OpenEdge stand-in. */
class DBRendezvousTest {

    private static final String DB = "DBRendezvousTest";

    /**
     * Returns the first column of the first row, so the query must return at least one row.
     */
    private static int count(Connection c, String sql) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void leaveRemovesTheMemberJoinAdded() throws Exception {
        try (Connection c = Harness.connect(DB); Statement st = c.createStatement()) {
            // The tables the class reads; the user ID table stands in for the server's own.
            st.execute("create schema if not exists pub");
            st.execute("create table pub.\"_MyConnection\" (\"_MyConn-UserID\" int)");
            // The member row written by join should carry user id 7.
            st.execute("insert into pub.\"_MyConnection\" values (7)");
            st.execute("create table pub.rendezvous (rdnum int primary key, membercnt int,"
                    + " arrivecnt int, proceedcnt int)");
            st.execute("create table pub.rendezvousmembers (rdnum int, userid int)");
        }
        // Loading the driver class lets DriverManager find it for the URL.
        Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
        try (Connection con = DriverManager.getConnection(Harness.url(DB), Harness.USER,
                Harness.PASSWORD)) {
            DBRendezvous point = new DBRendezvous(con);
            assertTrue(point.createRendezvousPoint(1));
            assertTrue(point.join(1));
            // The join must add exactly one member row, for user 7.
            assertEquals(1, count(con, "select count(*) from pub.rendezvousmembers where userid = 7"));
            assertTrue(point.leave(1));
            assertEquals(0, count(con, "select count(*) from pub.rendezvousmembers"));
            // Leaving also brings the member count of point 1 back to zero.
            assertEquals(0, count(con, "select membercnt from pub.rendezvous where rdnum = 1"));
        }
    }
}
