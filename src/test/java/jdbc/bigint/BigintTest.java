/*
 * Loads tbigint.ddl into a database per test, writes value files and runs the bigint insert,
 * select, delete and update mains with a FLAG property added to the common properties. It then
 * reads pub.tbigint back as space-joined rows. A separate database name per test keeps one test's
 * rows out of another's counts. The last test does not use the loader: it runs a JDriver config
 * that loads the same DDL itself and starts two JInsertForBigInt threads, only one of which
 * commits.
 */
package jdbc.bigint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The bigint programs on pub.tbigint (tbigint.ddl), and JInsertForBigInt under JDriver. */
class BigintTest {

    /**
     * Loads without batching and requires pub.tbigint to exist and be empty, so later assertions
     * see only rows the test inserts; returns the work directory for the value files.
     */
    private static Path loaded(String db) throws Exception {
        Path dir = Harness.workDir(db);
        String ddl = Path.of("src/main/java/jdbc/bigint/tbigint.ddl").toAbsolutePath().toString();
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", db,
                "-S", String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile", ddl, "-nobatch");
        assertEquals(List.of(), rows(db, "select * from pub.tbigint"), load.toString());
        return dir;
    }

    /**
     * Copies the common properties into a HashMap so FLAG can be added; a null flag leaves FLAG
     * unset, as the select run uses.
     */
    private static Harness.Run run(Path dir, String db, String flag, String main, String... args)
            throws Exception {
        Map<String, String> props = new HashMap<>(Harness.commonProps(db));
        if (flag != null) {
            props.put("FLAG", flag);
        }
        return Harness.run(dir, props, null, main, args);
    }

    /**
     * Joins every column of a row with single spaces; getString returns null for SQL NULL and
     * StringBuilder appends it as "null", so a row (1, NULL, 7, 'row number 1') becomes "1 null 7
     * row number 1".
     */
    private static List<String> rows(String db, String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery(query)) {
            // The column count is read once from the metadata and used for every row.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    row.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void bigintinsertStoresLongsBeyondTheIntRange() throws Exception {
        String db = "BigintTest_insert";
        Path dir = loaded(db);
        // 5000000000 is beyond the int maximum 2147483647; the second line holds Long.MAX_VALUE
        // and Long.MIN_VALUE exactly.
        Files.writeString(dir.resolve("vals.txt"),
                "5000000000 -5000000000\n9223372036854775807 -9223372036854775808\n");
        Harness.Run run = run(dir, db, "commit", "jdbc.bigint.bigintinsert", "vals.txt");
        // Each line of vals.txt becomes one row, with id and "row number n" following the line's
        // order.
        assertEquals(List.of("1 5000000000 -5000000000 row number 1",
                "2 9223372036854775807 -9223372036854775808 row number 2"),
                rows(db, "select * from pub.tbigint order by id"), run.toString());
    }

    @Test
    void flagDecidesCommitAndTheWordNullStoresNull() throws Exception {
        String db = "BigintTest_flag";
        Path dir = loaded(db);
        Files.writeString(dir.resolve("vals.txt"), "NULL 7\n8 null\n");
        // FLAG=rollback leaves the table empty; the same file with FLAG=COMMIT in capitals then
        // commits, as lower-case commit does in the other tests.
        Harness.Run rolled = run(dir, db, "rollback", "jdbc.bigint.bigintinsertscalar", "vals.txt");
        assertEquals(List.of(), rows(db, "select * from pub.tbigint"), rolled.toString());
        Harness.Run run = run(dir, db, "COMMIT", "jdbc.bigint.bigintinsertscalar", "vals.txt");
        // Both NULL and null in the file are stored as SQL NULL and read back as "null".
        assertEquals(List.of("1 null 7 row number 1", "2 8 null row number 2"),
                rows(db, "select * from pub.tbigint order by id"), run.toString());
    }

    @Test
    void whereClausesFollowTheArgumentsAndSearchValue() throws Exception {
        String db = "BigintTest_where";
        Path dir = loaded(db);
        // Four rows: id 1 (1, 2), id 2 (3, 1), id 3 (5, 6), id 4 (7, 8).
        Files.writeString(dir.resolve("vals.txt"), "1 2\n3 1\n5 6\n7 8\n");
        run(dir, db, "commit", "jdbc.bigint.bigintinsert", "vals.txt");

        Harness.Run select = run(dir, db, null, "jdbc.bigint.bigintselect", "1");
        // Only lines ending in a tab are data rows; with argument 1 only the row with id 1 is
        // printed.
        assertEquals(List.of("1\t1\t2\trow number 1\t"), select.out.lines()
                .filter(l -> l.endsWith("\t")).toList(), select.toString());

        // Deleting with 1 and 1 leaves ids 3 and 4, so both id 1 (bigintcol1 = 1) and id 2
        // (bigintcol2 = 1) were removed.
        Harness.Run delete = run(dir, db, "commit", "jdbc.bigint.bigintdelete", "1", "1");
        assertEquals(List.of("3 5 6", "4 7 8"), rows(db, "select id, bigintcol1, bigintcol2 "
                + "from pub.tbigint order by id"), delete.toString());

        Map<String, String> props = new HashMap<>(Harness.commonProps(db));
        props.put("FLAG", "commit");
        // SEARCHVAL 4 with arguments 11 and 12 changes only the row with id 4; id 3 keeps 5 and 6.
        props.put("SEARCHVAL", "4");
        Harness.Run update = Harness.run(dir, props, null, "jdbc.bigint.bigintupdate", "11", "12");
        assertEquals(List.of("3 5 6", "4 11 12"), rows(db, "select id, bigintcol1, bigintcol2 "
                + "from pub.tbigint order by id"), update.toString());
    }

    @Test
    void jinsertForBigIntCommitsOnlyWhenAsked() throws Exception {
        String db = "BigintTest_thread";
        Path dir = Harness.workDir(db);
        String url = Harness.url(db);
        String ddl = Path.of("src/main/java/jdbc/bigint/tbigint.ddl").toAbsolutePath().toString();
        // Shared by both thread lines; each appends its own id range and isolation level.
        String line = "jdbc.bigint.JInsertForBigInt driver=com.ddtek.jdbc.openedge.OpenEdgeDriver"
                + " url=\"" + url + "\" table=pub.tbigthread";
        // Ids 1 to 2 run with TIL=RC and commit=yes, ids 3 to 4 with TIL=S and no commit; only ids
        // 1 and 2 are expected in the table.
        Files.writeString(dir.resolve("big.cfg"), "ddl file=\"" + ddl + "\"\n"
                + line + " begin=1 end=2 TIL=RC commit=yes\n"
                + line + " begin=3 end=4 TIL=S\n");
        Harness.Run run = Harness.jdriver(dir, db, "big.cfg");
        // The log is read only to add it to the failure message.
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // Across rows 1 and 2, b1, b6 and dec1 each step up by one with the id, and flag
        // alternates FALSE then TRUE.
        assertEquals(List.of("1 5000000001 -4999999999 Row 1 7892.25 FALSE",
                "2 5000000002 -4999999998 Row 2 7893.25 TRUE"),
                rows(db, "select id, b1, b6, txt, dec1, flag from "
                        + "pub.tbigthread order by id"), run + log);
    }
}
