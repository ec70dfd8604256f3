package jdbc.complexsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * The ComplexSPDriver13Thread workers meet once, after their inserts, updates and deletes, before
 * the first of them counts the audit trail rows.
 */
class ComplexSPDriver13ThreadTest {

    @Test
    void theOtherWorkerCountsWhenOneCannotReadItsNumvals() throws Exception {
        String db = "complexsp13";
        try (Connection c = Harness.connect(db); Statement st = c.createStatement()) {
            st.execute("create schema if not exists pub");
            st.execute("create schema if not exists sysprogress");
            st.execute("create table sysprogress.systables (tbl varchar(32))");
            st.execute("insert into sysprogress.systables values ('idxtable1')");
            st.execute("create table pub.idxtable1 (v1 integer, v2 varchar(20), v3 decimal(10,3),"
                    + " v4 date, v5 boolean, v6 decimal(10,3), v7 timestamp, v8 varchar(10))");
            st.execute("create table pub.idxtable1_audit_trail (id integer)");
        }
        Path dir = Harness.workDir("complexsp13");
        Files.writeString(dir.resolve("test.cfg"),
                "jdbc.complexsp.ComplexSPDriver13Thread numvals=ten randseed=1\n"
                + "jdbc.complexsp.ComplexSPDriver13Thread numvals=3 randseed=2\n");
        Harness.Run run = Harness.jdriver(dir, db, "test.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("Unable to translate numvals value"), log);
        assertTrue(log.contains("Total records: 0"), log);
    }
}
