/*
 * Writes small SQL files into a work directory, runs the jdbc.batchupdate.ddlload main on them
 * with various batching options, and checks both its stdout and the rows left in pub tables. load
 * builds the shared connection arguments and appends each test's options; ids reads a table's id
 * column back in order. The cases are a batched load with a discarded select, and statement
 * splitting that goes on past a failed insert. Also covered are loading everything as one batch
 * and an input file that does not exist.
 */
package jdbc.batchupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The DDL loader, run from its main on the stand-in. */
class DdlloadTest {

    /**
     * One database for all three tests; each uses its own table (items, split, allb), so their
     * rows do not mix.
     */
    private static final String DB = "ddlload";

    /**
     * Writes text to file in dir and passes only the bare file name to -infile, matching the file
     * just written there; options go after the connection arguments.
     */
    private static Harness.Run load(Path dir, String file, String text, String... options)
            throws Exception {
        Files.writeString(dir.resolve(file), text);
        // Copied into an ArrayList because List.of is immutable and the options are appended next.
        List<String> args = new ArrayList<>(List.of("-db", DB, "-S", String.valueOf(Harness.port()),
                "-user", Harness.USER, "-password", Harness.PASSWORD, "-infile", file));
        args.addAll(List.of(options));
        // toArray(new String[0]) turns the list into the varargs array that Harness.run takes.
        return Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload",
                args.toArray(new String[0]));
    }

    /**
     * table is concatenated straight into the SQL; ordering by id keeps the result comparable with
     * a List.of literal.
     */
    private static List<Integer> ids(String table) throws Exception {
        List<Integer> ids = new ArrayList<>();
        try (Connection c = Harness.connect(DB);
             ResultSet rs = c.createStatement().executeQuery(
                     "select id from pub." + table + " order by id")) {
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        }
        return ids;
    }

    @Test
    void loadsAFileInBatches() throws Exception {
        // Three inserts with -batch 2; the select is reported as discarded rather than run, and
        // all three ids are still stored.
        Harness.Run run = load(Harness.workDir("ddlload"), "items.sql",
                "# items\n"
                + "create table pub.items (id integer,\n"
                + "   name varchar(20));\n"
                + "insert into pub.items values (1, 'one');\n"
                + "insert into pub.items values (2, 'two');\n"
                + "insert into pub.items values (3, 'three');\n"
                + "select * from pub.items;\n"
                + "commit;\n", "-batch", "2");
        assertTrue(run.out.contains("Discarded query: select * from pub.items;"), run.toString());
        assertEquals(List.of(1, 2, 3), ids("items"), run.toString());
    }

    @Test
    void splitsStatementsAndGoesOnPastAFailure() throws Exception {
        Harness.Run run = load(Harness.workDir("ddlload"), "split.sql",
                "create table pub.split (id integer);\n"
                + "\tinsert into pub.split values (1);\n"
                + "insert into pub.split\n"
                + "  values (2);\n"
                + "insert into pub.nosuchtable values (9);\n"
                + "insert into pub.split values (3);\n"
                + "create procedure p1 ()\n"
                + "begin\n"
                + "  x;\n"
                + "end;\n"
                + "insert into pub.split values (4)\n", "-nobatch", "-debug");
        String out = run.out;
        // With -nobatch the loader reports a batch size of -1.
        assertTrue(out.contains("Batch size: -1"), out);
        // The insert written over two lines comes back as one single-line query.
        assertTrue(out.contains("Query: insert into pub.split values (2)\n"), out);
        // The procedure keeps its line breaks but loses the indent before x; and the semicolon
        // after end.
        assertTrue(out.contains("Query: \ncreate procedure p1 ()\nbegin\nx;\nend\n"), out);
        // The failing insert is echoed as a statement, and loading goes on to the next one.
        assertTrue(out.contains("Statement: insert into pub.nosuchtable values (9)"), out);
        assertTrue(out.contains("Unterminated query at end of file - query ignored"), out);
        // 4 is absent because the last insert has no terminating semicolon and is ignored as
        // unterminated.
        assertEquals(List.of(1, 2, 3), ids("split"), out);
    }

    @Test
    void allBatchRunsEveryStatementAndAMissingFileStopsBeforeConnecting() throws Exception {
        Path dir = Harness.workDir("ddlload");
        Harness.Run run = load(dir, "all.sql",
                "create table pub.allb (id integer);\n"
                + "insert into pub.allb values (5);\n"
                + "insert into pub.allb values (6);\n", "-allbatch");
        // With -allbatch both inserts are stored.
        assertEquals(List.of(5, 6), ids("allb"), run.toString());

        // This run passes the database name as a bare argument without -db, -user or -password,
        // and names a file that does not exist; only the not-found message is checked.
        Harness.Run missing = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", DB,
                "-S", String.valueOf(Harness.port()), "-infile", "nofile.sql");
        assertTrue(missing.out.contains("File nofile.sql not found"), missing.toString());
    }
}
