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
        // Per the class doc, sid, gid and tn carry set id, group id and tenant name. f4 is the
        // record number that start and end refer to.
        Files.writeString(dir.resolve("t.sql"), "create table pub.mt1 (sid bigint, gid bigint,"
                + " tn varchar(30), f4 integer, f5 varchar(30), f6 varchar(30), f7 varchar(60),"
                + " f8 varchar(200));\n");
        // types gives one code per field, in field order. f8's ADT2 yields two ';'-joined
        // timestamps, as the last check shows.
        String common = " table=pub.mt1 fields=\"sid,gid,tn,f4,f5,f6,f7,f8\""
                + " types=\"l,l,c,i,c,cv,cf,ADT2\" sfield=f4 stype=i transize=5 TIL=RC commit=yes"
                + " nuser=1 seed=5 len=10 setid=1 groupid=2 url=\"" + Harness.url(DB) + "\""
                + " driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"";
        // Each sync makes the next task wait for the one before it: insert 1–20, then update 1–10,
        // then delete 16–20.
        Files.writeString(dir.resolve("mt.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.mttenant.mt4basicops task=insert start=1 end=20" + common + "\nsync\n"
                + "jdbc.mttenant.mt4basicops task=update start=1 end=10" + common + "\nsync\n"
                + "jdbc.mttenant.mt4basicops task=delete start=16 end=20" + common + "\n");
        Harness.Run run = Harness.jdriver(dir, DB, "mt.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("commit deleting record: 20"), log);
        try (Connection c = Harness.connect(DB)) {
            ResultSet rs = c.createStatement().executeQuery("select count(*), max(f4),"
                    + " sum(case when f5 like 'Update Rec %' then 1 else 0 end),"
                    + " sum(case when sid = 1 and gid = 2 and tn = 'Default'"
                    + " and f7 like '12Default%' then 1 else 0 end) from pub.mt1");
            rs.next();
            // 20 inserted − 5 deleted = 15 rows, with the highest f4 at 15.
            assertEquals(15, rs.getInt(1), log);
            assertEquals(15, rs.getInt(2));
            // The updated records 1–10 are all still present.
            assertEquals(10, rs.getInt(3));
            // Every remaining row carries set id 1, group id 2, tenant Default, and an f7 that
            // starts with "12Default".
            assertEquals(15, rs.getInt(4));
            rs = c.createStatement().executeQuery("select f8 from pub.mt1 where f4 = 1");
            rs.next();
            assertEquals(2, rs.getString(1).split(";").length, "ADT2 gives two timestamps");
        }
    }

    @Test
    void mt4basicops2WithoutIsolationLevelKeepsReadUncommitted() throws Exception {
        Path dir = Harness.workDir("mt4basicops");
        Files.writeString(dir.resolve("t.sql"), "create table pub.mt2 (f4 integer, f5 varchar(30));\n");
        // No TIL= appears on this line, and the log must show read uncommitted as the level used.
        Files.writeString(dir.resolve("mt.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.mttenant.mt4basicops2 task=insert start=1 end=5 table=pub.mt2"
                + " fields=\"f4,f5\" types=\"i,c\" transize=5 commit=yes nuser=1 seed=5 len=10"
                + " url=\"" + Harness.url(DB + "2") + "\""
                + " driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n");
        Harness.Run run = Harness.jdriver(dir, DB + "2", "mt.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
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
            // 100 rows is one thread's range 1..100 going in once.
            assertEquals(100, rs.getInt(1), log);
        }
    }
}
