/*
 * Drives mdbq worker threads through JDriver configuration files and checks both the rows written
 * and the messages for bad thread settings. Each test writes test.cfg with one thread per line, as
 * a class name plus key=value arguments, runs it against its own database, and then reads the
 * console output, jdriver_log.txt or the table itself. The last two tests pair a thread that
 * should fail with one that should work. They check that the failure is reported while the run
 * still exits with 0.
 */
package jdbc.mdbq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** FooInsert threads of a JDriver configuration, on the tables of mdbq.ddl. */
class FooInsertTest {

    private static final String DB = "fooinserttest";

    @Test
    void addsAColumnAfterEachThousandthRowAndNamesMissingParameters() throws Exception {
        Path dir = Harness.workDir("mdbq");
        String ddl = Path.of("src/main/java/jdbc/mdbq/mdbq.ddl").toAbsolutePath().toString();
        // The first thread inserts fooid 999 to 1001 and so crosses the thousandth row. The second
        // omits table= and must report that parameter missing instead of running.
        Files.writeString(dir.resolve("test.cfg"), "ddl file=\"" + ddl + "\"\n"
                + "jdbc.mdbq.FooInsert table=pub.foo len=4 begin=999 end=1001 TIL=RC commit=yes\n"
                + "jdbc.mdbq.FooInsert len=4 begin=1 end=1 TIL=RC\n");
        Harness.Run run = Harness.jdriver(dir, DB, "test.cfg");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("FooInsert - missing parameters: table"), run.toString());
        try (Connection c = Harness.connect(DB);
             ResultSet rs = c.createStatement().executeQuery(
                     "select fooid, txtdesc, newcol1 from pub.foo order by fooid")) {
            // Rows 999 and 1000 carry col 0 and row 1001 carries col 1, so the tag changes after
            // row 1000. The first two tags end in a space that the third lacks.
            String[] tags = {DB + " with new col 0 ", DB + " with new col 0 ", DB + " with new col 1"};
            for (int i = 0; i < 3; i++) {
                assertTrue(rs.next());
                assertEquals(999 + i, rs.getLong(1));
                String txt = rs.getString(2);
                // len=4 adds four characters after the tag. For row 999 that is 29 for the tag
                // plus 4, giving 33; for row 1001 it is 28 plus 4, giving 32.
                assertEquals(tags[i].length() + 4, txt.length(), txt);
                assertTrue(txt.startsWith(tags[i]), txt);
            }
            // Exactly three rows, so the thread without a table added none.
            assertTrue(!rs.next());
        }
    }

    @Test
    void catalogselectThreadWithAnInvalidIsolationLevelDoesNotHoldTheOthers() throws Exception {
        Path dir = Harness.workDir("mdbq");
        String args = " task=limit table=pub.foo sfield=fooid cdb1=db1 cdb2=db2 catalog1=c1"
                + " catalog2=c2 driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\" url=\""
                + Harness.url(DB + "sync") + "\"\n";
        Files.writeString(dir.resolve("test.cfg"), "jdbc.mdbq.catalogselect TIL=XX" + args
                + "jdbc.mdbq.catalogselect TIL=RC" + args);
        Harness.Run run = Harness.jdriver(dir, DB + "sync", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Invalid transaction isolation level specified: XX"),
                run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // This line for tid 2 shows that the valid second thread went on to run its connect
        // statement, even though the first thread stopped on its bad isolation level.
        assertTrue(log.contains("tid     2 SQL Exception received while executeUpdate connect"),
                log);
    }

    @Test
    void connectCatalogThreadThatCannotConnectDoesNotHoldTheOthers() throws Exception {
        Path dir = Harness.workDir("mdbq");
        int closedPort;
        // Binding port 0 gets a free port from the system. Closing the socket at once leaves a
        // port with nothing listening, so the first thread's URL cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String args = " TIL=RC table=pub.foo sfield=fooid db1=db1 db2=db2"
                + " driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\" url=\"";
        Files.writeString(dir.resolve("test.cfg"), "jdbc.mdbq.ConnectCatalog client=c1" + args
                + "jdbc:datadirect:openedge://localhost:" + closedPort + ";databaseName=" + DB
                + "cat\"\njdbc.mdbq.ConnectCatalog client=c2" + args + Harness.url(DB + "cat")
                + "\"\n");
        Harness.Run run = Harness.jdriver(dir, DB + "cat", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Thread     1  failed while creating connection"), run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // As above, the tid 2 line shows that the second thread ran after thread 1 failed to
        // connect.
        assertTrue(log.contains("tid     2 SQL Exception received while execute connect"), log);
    }
}
