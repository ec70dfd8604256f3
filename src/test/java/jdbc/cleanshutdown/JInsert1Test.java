/*
 * Each test writes a DDL file and a JDriver config. The config loads that file, syncs, starts a
 * JInsert1 thread on the table, sleeps 1500 ms and touches endflagfile. Afterwards the test checks
 * the exit code, jdriver_log.txt and the rows left in the table. The first test sets TIL=RC and
 * transize=5 and checks the shape of the committed rows. The second omits TIL and checks the
 * default isolation the log reports.
 */
package jdbc.cleanshutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * A JInsert1 thread run by JDriver inserts until the end flag file appears, committing
 * every transize records; only whole transactions stay, each row keyed by its record number.
 */
class JInsert1Test {

    /**
     * Both tests use this database, each with its own table, cs1 or cs2.
     */
    private static final String DB = "jinsert1test";

    @Test
    void insertsUntilEndFlagInWholeTransactions() throws Exception {
        Path dir = Harness.workDir("jinsert1");
        Files.writeString(dir.resolve("t.sql"), "create table pub.cs1 (f1 integer, f2 varchar(30),"
                + " f3 varchar(20), f4 date, f5 varchar(200));\n");
        // fields and types pair up by position: f1 i, f2 c, f3 cv, f4 D, f5 ADT2.
        Files.writeString(dir.resolve("cs.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.cleanshutdown.JInsert1 table=pub.cs1 fields=\"f1,f2,f3,f4,f5\""
                + " types=\"i,c,cv,D,ADT2\" TIL=RC trantype=commit transize=5 seed=3 len=10"
                + " url=\"" + Harness.url(DB) + "\" driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n"
                + "sleep time=1500\nsh cmd=\"touch endflagfile\"\n");
        Harness.Run run = Harness.jdriver(dir, DB, "cs.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // Record 5 is where the first transaction of transize=5 commits.
        assertTrue(log.contains("commit inserting record at: 5"), log);
        try (Connection c = Harness.connect(DB)) {
            // The case expression scores 1 for each row whose f2 is not "Insert Rec " followed by
            // f1, so a sum of 0 means every row is keyed by its record number.
            ResultSet rs = c.createStatement().executeQuery("select count(*), max(f1),"
                    + " sum(case when f2 = 'Insert Rec ' || f1 then 0 else 1 end) from pub.cs1");
            rs.next();
            assertTrue(rs.getInt(1) >= 5, log);
            // Only whole transactions stay: if 23 records were inserted when the flag appeared,
            // the count left would be 20, a multiple of 5.
            assertEquals(0, rs.getInt(1) % 5, "uncommitted records stayed");
            // A count equal to max(f1) fits record numbers running from 1 up to the count.
            assertEquals(rs.getInt(1), rs.getInt(2));
            assertEquals(0, rs.getInt(3));
            rs = c.createStatement().executeQuery("select f5 from pub.cs1 where f1 = 1");
            rs.next();
            // Splitting f5 of record 1 on ";" must give two parts.
            assertEquals(2, rs.getString(1).split(";").length, "ADT2 gives two timestamps");
        }
    }

    @Test
    void withoutTilInsertsReadUncommitted() throws Exception {
        Path dir = Harness.workDir("jinsert1");
        Files.writeString(dir.resolve("t.sql"), "create table pub.cs2 (f1 integer,"
                + " f2 varchar(30));\n");
        Files.writeString(dir.resolve("cs.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.cleanshutdown.JInsert1 table=pub.cs2 fields=\"f1,f2\" types=\"i,c\""
                + " trantype=commit transize=5 url=\"" + Harness.url(DB)
                + "\" driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n"
                + "sleep time=1500\nsh cmd=\"touch endflagfile\"\n");
        Harness.Run run = Harness.jdriver(dir, DB, "cs.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // Without TIL the log reports READ UNCOMMITTED as the isolation level used.
        assertTrue(log.contains("isolation level not specified - using READ UNCOMMITTED"), log);
        try (Connection c = Harness.connect(DB)) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.cs2");
            rs.next();
            // At least one whole transaction of 5 rows was committed.
            assertTrue(rs.getInt(1) >= 5, log);
        }
    }
}
