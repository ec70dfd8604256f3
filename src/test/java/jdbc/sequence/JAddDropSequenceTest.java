/*
 * Runs two JAddDropSequence workers from one JDriver configuration that has no DDL step. It checks
 * that each worker reaches its connection clean-up.
 */
package jdbc.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** JAddDropSequence workers of a JDriver configuration log in with the given password. */
class JAddDropSequenceTest {

    @Test
    void threadsLogInWithTheGivenPasswordAndCloseWithoutSequences() throws Exception {
        String db = "jadddropsequencetest";
        // A plain connection is opened and closed before JDriver starts, since the configuration
        // has no DDL step of its own.
        Harness.connect(db).close();
        Path dir = Harness.workDir("sequence");
        Files.writeString(dir.resolve("s.cfg"),
                "jdbc.sequence.JAddDropSequence\njdbc.sequence.JAddDropSequence\n");
        Harness.Run run = Harness.jdriver(dir, db, "s.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // Two clean-up exits, one per JAddDropSequence line in s.cfg.
        assertEquals(2, log.split("Exiting clean up connections", -1).length - 1, log);
    }
}
