/*
 * Builds a working folder with a DDL script, a data file and a JDriver configuration, runs JDriver
 * on it, and checks the log and the select output that JAiBiInsert leaves behind. The
 * configuration runs the DDL, syncs, starts JUpdateBIGrow on pub.big, syncs again, and starts
 * JAiBiInsert on pub.aibi with its own URL and driver. It then sleeps for 1500 and touches
 * endflagfile through a shell step.
 */
package jdbc.onlineaibi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * Faults behind the after-image threads: JUpdateBIGrow must log in with the password it is
 * given, and JAiBiInsert reads back its last keys through the search field it is given.
 */
class OnlineAiBiTest {

    /**
     * The same name goes to Harness.url, to Harness.jdriver and into the expected log line, so all
     * three must agree.
     */
    private static final String DB = "onlineaibitest";

    @Test
    void connectsWithPasswordAndReadsBackBySearchField() throws Exception {
        Path dir = Harness.workDir("onlineaibi");
        Files.writeString(dir.resolve("t.sql"), "create table pub.big (idNumber integer,"
                + " actionCount integer, rowKount integer, randomString varchar(200));\n"
                + "create table pub.aibi (k integer, s varchar(40));\n");
        Files.writeString(dir.resolve("bigrow.dat"), "grown");
        Files.writeString(dir.resolve("ai.cfg"), "ddl file=t.sql\nsync\n"
                + "jdbc.onlineaibi.JUpdateBIGrow tablename=pub.big filename=bigrow.dat filesize=1"
                + " strRowNumber=5 stringLength=20 autoCommit=true spyon=false\nsync\n"
                + "jdbc.onlineaibi.JAiBiInsert table=pub.aibi field=k len=10 TIL=RC commit=yes"
                + " url=\"" + Harness.url(DB) + "\" driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n"
                + "sleep time=1500\nsh cmd=\"touch endflagfile\"\n");
        Harness.Run run = Harness.jdriver(dir, DB, "ai.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // The log line names the database, not the URL, so this checks which database the
        // connection reached.
        assertTrue(log.contains("Successfully created a connection to " + DB), log);
        List<String> rows = Files.readAllLines(dir.resolve("pub.aibiselect.out"));
        assertEquals(11, rows.size(), log);
        // The first read-back line must be an integer key, one space, exactly ten word characters
        // and a trailing space; ten is the len given to JAiBiInsert.
        assertTrue(rows.get(0).matches("\\d+ \\w{10} "), rows.get(0));
    }
}
