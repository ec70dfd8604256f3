/*
 * Creates pub.st through a JDriver DDL step and has JstressForIdxcheck insert keys 1 to 7 with
 * endtran=5 and commit on. It then counts the table over a separate connection.
 */
package jdbc.onlineutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * JstressForIdxcheck run by JDriver with commit on keeps the records after the last endtran
 * boundary.
 */
class JstressForIdxcheckTest {

    private static final String DB = "jstressidxtest";

    @Test
    void commitKeepsRecordsAfterLastBoundary() throws Exception {
        Path dir = Harness.workDir("onlineutil");
        Files.writeString(dir.resolve("t.sql"), "create table pub.st (field1 integer,"
                + " field3 varchar(10), field12 integer);\n");
        Files.writeString(dir.resolve("st.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.onlineutil.JstressForIdxcheck task=insert table=pub.st start=1 end=7"
                + " endtran=5 commit=yes url=\"" + Harness.url(DB) + "\""
                + " driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n");
        Harness.Run run = Harness.jdriver(dir, DB, "st.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // A new connection sees only committed rows, so the count reflects what JstressForIdxcheck
        // committed rather than what it merely inserted.
        try (Connection c = Harness.connect(DB)) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.st");
            rs.next();
            // With start=1 and end=7 there are seven records and one endtran boundary after the
            // fifth, so 7 holds only if records 6 and 7, past the last boundary, were committed as
            // well; the JDriver log is the failure message.
            assertEquals(7, rs.getInt(1), log);
        }
    }
}
