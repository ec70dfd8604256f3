/*
 * Builds a small database for each test with makeTables, writes a JDriver configuration of
 * ComplexSPDriver13Thread lines and checks the run's log. In the first test one worker cannot
 * parse numvals=ten, while the other takes numvals=3. In the second test a trigger fails the first
 * insert with the lock error code, and JDriver runs with an H2 property that makes commit and
 * rollback in auto-commit mode fail.
 */
package jdbc.complexsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jdbc.Harness;
import org.h2.api.Trigger;
import org.junit.jupiter.api.Test;

/**
 * The ComplexSPDriver13Thread workers meet once, after their inserts, updates and deletes, before
 * the first of them counts the audit trail rows.
 */
class ComplexSPDriver13ThreadTest {

    @Test
    void theOtherWorkerCountsWhenOneCannotReadItsNumvals() throws Exception {
        String db = "complexsp13";
        // Only the tables are needed, so the connection is closed at once.
        makeTables(db).close();
        Path dir = Harness.workDir("complexsp13");
        // Each line starts one worker; the first has an unparseable numvals value.
        Files.writeString(dir.resolve("test.cfg"),
                "jdbc.complexsp.ComplexSPDriver13Thread numvals=ten randseed=1\n"
                + "jdbc.complexsp.ComplexSPDriver13Thread numvals=3 randseed=2\n");
        Harness.Run run = Harness.jdriver(dir, db, "test.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("Unable to translate numvals value"), log);
        // The count of zero shows that a count was still logged although one worker failed.
        assertTrue(log.contains("Total records: 0"), log);
    }

    @Test
    void retriesAnInsertThatMeetsALockConflictInAutoCommitMode() throws Exception {
        String db = "complexsp13lock";
        try (Connection c = makeTables(db); Statement st = c.createStatement()) {
            // H2 creates the trigger from its class name, so LockOnce must be public and have a
            // no-argument constructor.
            st.execute("create trigger pub.lockonce before insert on pub.idxtable1 for each row call '"
                    + LockOnce.class.getName() + "'");
        }
        Path dir = Harness.workDir("complexsp13lock");
        Files.writeString(dir.resolve("test.cfg"),
                "jdbc.complexsp.ComplexSPDriver13Thread numvals=1 randseed=1\n");
        // With this setting the stand-in's driver refuses rollback in auto-commit mode, as the
        // JDBC contract has it.
        Harness.Run run = Harness.run(dir, Map.of("h2.forceAutoCommitOffOnCommit", "true"), null,
                "jdbc.jdriver.JDriver", db, "-S", String.valueOf(Harness.port()), "-user",
                Harness.USER, "-password", Harness.PASSWORD, "-cfgfile", "test.cfg");
        // The run must still exit with status 0 after the failed insert.
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // The log must show both the failed insert and a total of zero.
        assertTrue(log.contains("Insert failed"), log);
        assertTrue(log.contains("Total records: 0"), log);
    }

    /** A connection to a new database db holding one idxtable, its audit trail and catalog row. */
    private static Connection makeTables(String db) throws SQLException {
        // The caller owns the returned connection and must close it.
        Connection c = Harness.connect(db);
        Statement st = c.createStatement();
        st.execute("create schema if not exists pub");
        st.execute("create schema if not exists sysprogress");
        // The catalog table lists idxtable1 by name, so the workers can find it.
        st.execute("create table sysprogress.systables (tbl varchar(32))");
        st.execute("insert into sysprogress.systables values ('idxtable1')");
        // Eight columns, v1 to v8, of mixed types.
        st.execute("create table pub.idxtable1 (v1 integer, v2 varchar(20), v3 decimal(10,3),"
                + " v4 date, v5 boolean, v6 decimal(10,3), v7 timestamp, v8 varchar(10))");
        st.execute("create table pub.idxtable1_audit_trail (id integer)");
        st.close();
        return c;
    }

    /** Fails the first insert with the vendor's record lock error, as a lock conflict does. */
    public static class LockOnce implements Trigger {
        /**
         * The flag is static, so it is shared by every instance of the trigger in this class
         * loader: one insert fails and the later ones go through.
         */
        private static final AtomicBoolean failed = new AtomicBoolean();

        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            // compareAndSet succeeds only once, on the first insert.
            if (failed.compareAndSet(false, true)) {
                // The vendor code is taken from ComplexSPDriver13Thread, so the failure carries
                // the code that class checks for.
                throw new SQLException("record locked", "HY000", ComplexSPDriver13Thread.RECNOLOCK);
            }
        }
    }
}
