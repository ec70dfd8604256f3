package jdbc.onlineschema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * Job 16: the three clients of the online add-column test meet at the shared control points, so
 * client 1 reads mytab before and after client 2 adds v3, and client 3 reads it last.
 */
class AddColumnOnlineTest {

    @Test
    void clientsSeeTheNewColumnInTurn() throws Exception {
        Path dir = Harness.workDir("addcol");
        Files.writeString(dir.resolve("test.cfg"), "ddl file=\""
                + Path.of("src/main/java/jdbc/onlineschema/onlineschema.sql").toAbsolutePath()
                + "\"\njdbc.onlineschema.AddColBasic1\njdbc.onlineschema.AddColBasic2\n"
                + "jdbc.onlineschema.AddColBasic3\n");
        Harness.Run run = Harness.jdriver(dir, "addcolumn", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        String out = run.out;
        int first = out.indexOf("Client 1 - v1: 3 v2: 30\n");
        int added = out.indexOf("Client 2 new column added successfully");
        int second = out.indexOf("Client 1 - v1: 3 v2: 30 v3: null");
        int third = out.indexOf("Client 3 - v1: 3 v2: 30 v3: null");
        assertTrue(first >= 0 && first < added && added < second && second < third, out);
        assertTrue(out.contains("Client 3 select on table succeeded"), out);
    }
}
