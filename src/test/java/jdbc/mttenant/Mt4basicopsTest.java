/*
 * Runs mt4basicops and related mttenant threads through JDriver configurations, then checks the
 * resulting table contents. Each test writes a DDL script, t.sql, which the ddl line names. The
 * configuration puts sync lines between steps that must follow one another. Afterwards the test
 * queries the database directly and reads jdriver_log.txt for expected messages. Each test uses DB
 * with its own suffix as the database name, so the tables of different tests stay apart.
 */
package jdbc.mttenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * mt4basicops run by JDriver inserts a range for the default tenant, updates part of it
 * and deletes another part; the first three columns carry set id, group id and tenant name.
 */
class Mt4basicopsTest {

    private static final String DB = "mt4basicopstest";

    @Test
    void insertUpdateDeleteForDefaultTenant() throws Exception {
        Path dir = Harness.workDir("mt4basicops");
        Files.writeString(dir.resolve("t.sql"), "create table pub.mt1 (sid bigint, gid bigint,"
                + " tn varchar(30), f4 integer, f5 varchar(30), f6 varchar(30), f7 varchar(60),"
                + " f8 varchar(200));\n");
        // setid=1 and groupid=2 fill the sid and gid columns that the first query checks. The
        // types list pairs with fields one for one, so the two lists must keep the same length and
        // order.
        String common = " table=pub.mt1 fields=\"sid,gid,tn,f4,f5,f6,f7,f8\""
                + " types=\"l,l,c,i,c,cv,cf,ADT2\" sfield=f4 stype=i transize=5 TIL=RC commit=yes"
                + " nuser=1 seed=5 len=10 setid=1 groupid=2 url=\"" + Harness.url(DB) + "\""
                + " driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"";
        // Inserts f4 1 to 20, updates 1 to 10, then deletes 16 to 20. That leaves 20 - 5 = 15
        // rows, a highest f4 of 15, and 10 rows carrying the update text.
        Files.writeString(dir.resolve("mt.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.mttenant.mt4basicops task=insert start=1 end=20" + common + "\nsync\n"
                + "jdbc.mttenant.mt4basicops task=update start=1 end=10" + common + "\nsync\n"
                + "jdbc.mttenant.mt4basicops task=delete start=16 end=20" + common + "\n");
        Harness.Run run = Harness.jdriver(dir, DB, "mt.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("commit deleting record: 20"), log);
        try (Connection c = Harness.connect(DB)) {
            // The last sum counts rows whose first three columns hold setid 1, groupid 2 and the
            // Default tenant, with f7 built from those values; all 15 remaining rows must match.
            ResultSet rs = c.createStatement().executeQuery("select count(*), max(f4),"
                    + " sum(case when f5 like 'Update Rec %' then 1 else 0 end),"
                    + " sum(case when sid = 1 and gid = 2 and tn = 'Default'"
                    + " and f7 like '12Default%' then 1 else 0 end) from pub.mt1");
            rs.next();
            assertEquals(15, rs.getInt(1), log);
            assertEquals(15, rs.getInt(2));
            assertEquals(10, rs.getInt(3));
            assertEquals(15, rs.getInt(4));
            rs = c.createStatement().executeQuery("select f8 from pub.mt1 where f4 = 1");
            rs.next();
            // Row 1 was inserted and then updated. Its f8, built from type ADT2, must split on ;
            // into exactly two parts.
            assertEquals(2, rs.getString(1).split(";").length, "ADT2 gives two timestamps");
        }
    }

    @Test
    void recordsAfterTheLastTransactionBoundaryAreCommitted() throws Exception {
        Path dir = Harness.workDir("mt4basicops");
        String cols = " (sid bigint, gid bigint, tn varchar(30), f4 integer";
        // pub.tc starts with seven rows, f4 1 to 7, each with fint2 0. Any nonzero sum of fint2
        // therefore comes from the update thread.
        Files.writeString(dir.resolve("t.sql"), "create table pub.ta" + cols + ");\n"
                + "create table pub.tb" + cols + ");\n"
                + "create table pub.tc" + cols + ", fint2 integer, fint3 integer);\n"
                + "create table pub.\"_MyConnection\" (\"_MyConn-UserId\" integer);\n"
                + "insert into pub.tc select 1, 2, 'Default', x, 0, 0 from system_range(1, 7);\n");
        // transize=5 over 7 records leaves two records after the last full transaction of five.
        // Each count must still reach 7, so those trailing records have to be committed too.
        String common = " start=1 end=7 transize=5 TIL=RC commit=yes nuser=1 seed=5 len=10"
                + " setid=1 groupid=2 url=\"" + Harness.url(DB + "4") + "\""
                + " driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"";
        String insert = " task=insert fields=\"sid,gid,tn,f4\" types=\"l,l,c,i\"" + common;
        Files.writeString(dir.resolve("mt.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.mttenant.mt4basicops table=pub.ta" + insert + "\n"
                + "jdbc.mttenant.mt4basicops2 table=pub.tb" + insert + "\n"
                + "jdbc.mttenant.mtlkcontention table=pub.tc task=update fields=\"sid,gid,tn\""
                + " types=\"l,l,c\" sfield=f4 stype=i" + common + "\n");
        Harness.Run run = Harness.jdriver(dir, DB + "4", "mt.cfg");
        assertEquals(0, run.exit, run.toString());
        try (Connection c = Harness.connect(DB + "4")) {
            ResultSet rs = c.createStatement().executeQuery("select (select count(*) from pub.ta),"
                    + " (select count(*) from pub.tb), (select sum(fint2) from pub.tc)");
            rs.next();
            String log = Files.readString(dir.resolve("jdriver_log.txt"));
            // Joining the three numbers into one string lets a single failure show all of them,
            // with the log as the message.
            assertEquals("7 7 7", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3), log);
        }
    }

    @Test
    void mt4basicops2WithoutIsolationLevelKeepsReadUncommitted() throws Exception {
        Path dir = Harness.workDir("mt4basicops");
        // The thread line below gives no TIL argument, so the isolation level is left to the
        // class.
        Files.writeString(dir.resolve("t.sql"), "create table pub.mt2 (f4 integer, f5 varchar(30));\n");
        Files.writeString(dir.resolve("mt.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.mttenant.mt4basicops2 task=insert start=1 end=5 table=pub.mt2"
                + " fields=\"f4,f5\" types=\"i,c\" transize=5 commit=yes nuser=1 seed=5 len=10"
                + " url=\"" + Harness.url(DB + "2") + "\""
                + " driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n");
        Harness.Run run = Harness.jdriver(dir, DB + "2", "mt.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // Without TIL the log must report read uncommitted, and the insert of f4 1 to 5 must still
        // commit all 5 rows.
        assertTrue(log.contains("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED"), log);
        try (Connection c = Harness.connect(DB + "2")) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.mt2");
            rs.next();
            assertEquals(5, rs.getInt(1), log);
        }
    }

    @Test
    void mtpausesignalThreadWithBadNumberLeavesTheRendezvous() throws Exception {
        Path dir = Harness.workDir("mt4basicops");
        Files.writeString(dir.resolve("t.sql"), "create table pub.mp (f1 integer, f2 integer,"
                + " f3 varchar(10), f4 varchar(10), f5 bigint);\n");
        String common = " table=pub.mp start=1 end=100 len=5 commit=yes url=\""
                + Harness.url(DB + "3") + "\" driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"";
        Files.writeString(dir.resolve("mp.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.mttenant.mtpausesignal" + common + "\n"
                + "jdbc.mttenant.mtpausesignal" + common + " pause=x\n");
        Harness.Run run = Harness.jdriver(dir, DB + "3", "mp.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("Unable to translate pause value"), log);
        try (Connection c = Harness.connect(DB + "3")) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.mp");
            rs.next();
            // 100 rows is one thread's range, start=1 to end=100; if both threads had inserted,
            // the count would be 200.
            assertEquals(100, rs.getInt(1), log);
        }
    }
}
