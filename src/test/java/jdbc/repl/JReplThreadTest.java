/*
 * Makes pub.customer with one seeded row through a DDL step and runs two JReplThread workers from
 * one JDriver configuration. It checks that both report a failed update and that JDriver still
 * finishes.
 */
package jdbc.repl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** JReplThread workers of a JDriver configuration, inserting into pub.customer one at a time. */
class JReplThreadTest {

    @Test
    void aFailedInsertLetsTheOtherThreadRunAndTheJobEnd() throws Exception {
        Path dir = Harness.workDir("repl");
        Files.writeString(dir.resolve("c.sql"), "create table pub.customer (cust integer,"
                + " num integer, name varchar(20) not null, discount integer);\n"
                + "insert into pub.customer values (1, 0, 'Lift', 5);\n");
        Files.writeString(dir.resolve("r.cfg"), "ddl file=c.sql\njdbc.repl.JReplThread\n"
                + "jdbc.repl.JReplThread\n");
        Harness.Run run = Harness.jdriver(dir, "jreplthreadtest", "r.cfg");
        assertEquals(0, run.exit, run.toString());
        // Exactly two failure messages, one from each worker; limit -1 counts a match at the very
        // end too.
        assertEquals(2, run.out.split("failed Updateing 80 records", -1).length - 1,
                run.toString());
        // This line shows JDriver waited for both workers even though each hit a failure.
        assertTrue(run.out.contains("All threads done!"), run.toString());
    }
}
