/*
 * Each test writes a configuration file, and sometimes a DDL file, into its own work folder, runs
 * JDriver on the shared database and then checks tables directly. The first test fills two tables
 * with the same settings and seed, then compares them with EXCEPT and checks the shape of row 1.
 * The second test checks that JModify commits a final partial batch. The third test runs
 * Jcryptcrash2 until a later configuration line creates the end flag file.
 */
package jdbc.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * sqlcryptverify1 run by JDriver fills a plain table and its (to be encrypted)
 * counterpart; with the same seed both get the same rows, which is what the comparison of the two
 * tables rests on.
 */
class SqlcryptverifyTest {

    /**
     * All three tests use this one database, each with its own tables.
     */
    private static final String DB = "SqlcryptverifyTest";

    /**
     * Both tables share this column list, which the EXCEPT comparison needs: rows can only be
     * compared when the columns line up.
     */
    private static final String COLUMNS = "(f1 integer primary key, f2 varchar(30), f3 char(12),"
            + " f4 varchar(12), f5 decimal(15,5), f6 boolean, f7 date, f8 time, f9 timestamp,"
            + " f10 bigint, f11 varchar(100), f12 varchar(100), f13 blob, f14 clob)";

    /**
     * Both lines are the same apart from the table: seed=11 and records 1 to 15. Each type code
     * matches the field at the same position in fields.
     */
    private static String line(String table) {
        return "jdbc.crypt.sqlcryptverify1 task=insert table=\"" + table + "\""
                + " fields=\"f1,f2,f3,f4,f5,f6,f7,f8,f9,f10,f11,f12,f13,f14\""
                + " types=\"i,c,cf,cv,d,B,D,T,DT,l,Ai3,ADT2,bl,cl\" sfield=f1 stype=i TIL=RC"
                + " commit=yes seed=11 len=12 start=1 end=15"
                + " url=\"" + Harness.url(DB) + "\" driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n";
    }

    @Test
    void sameSeedFillsBothTablesAlike() throws Exception {
        Path dir = Harness.workDir("sqlcryptverify");
        Files.writeString(dir.resolve("tables.sql"), "create table pub.plain " + COLUMNS + ";\n"
                + "create table pub.enc " + COLUMNS + ";\n");
        // The file runs the DDL first, then the plain table's line, then the line for pub.enc,
        // with a sync line between each.
        Files.writeString(dir.resolve("crypt.cfg"), "ddl file=tables.sql\nsync\n"
                + line("pub.plain") + "sync\n" + line("pub.enc"));
        Harness.Run run = Harness.jdriver(dir, DB, "crypt.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("Record 15 was inserted OK"), log);
        try (Connection c = Harness.connect(DB)) {
            // Fifteen rows, from start=1 to end=15.
            ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.enc");
            rs.next();
            assertEquals(15, rs.getInt(1), log);
            // EXCEPT returns the plain rows with no equal row in pub.enc; zero means every plain
            // row has a match.
            rs = c.createStatement().executeQuery("select count(*) from (select * from pub.plain"
                    + " except select * from pub.enc)");
            rs.next();
            assertEquals(0, rs.getInt(1), "rows differ between the plain and the encrypted table");
            // Row 1 gives the shapes that the later checks rely on.
            rs = c.createStatement().executeQuery("select f3, f11, octet_length(f13),"
                    + " octet_length(f14) from pub.enc where f1 = 1");
            rs.next();
            // f3 is char(12), so its value is 12 characters long.
            assertEquals(12, rs.getString(1).length());
            // f11 has type Ai3 and holds three parts separated by semicolons.
            assertEquals(3, rs.getString(2).split(";").length);
            // The BLOB in f13 and the CLOB in f14 each hold 25000 bytes in row 1.
            assertEquals(25000, rs.getLong(3));
            assertEquals(25000, rs.getLong(4));
        }
    }

    /** JModify commits the last batch of a range that is no multiple of transize. */
    @Test
    void jmodifyKeepsTheLastPartialBatch() throws Exception {
        Path dir = Harness.workDir("jmodify");
        Files.writeString(dir.resolve("jm.sql"),
                "create table pub.jm (f1 integer primary key, f2 varchar(30));\n");
        // With transize=4 over records 1 to 10, the batches are 1-4, 5-8 and 9-10; the last holds
        // only two rows.
        Files.writeString(dir.resolve("jm.cfg"), "ddl file=jm.sql\nsync\n"
                + "jdbc.crypt.JModify task=insert table=pub.jm fields=\"f1,f2\" types=\"i,c\""
                + " TIL=RC trantype=commit transize=4 start=1 end=10 url=\"" + Harness.url(DB)
                + "\" driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n");
        Harness.Run run = Harness.jdriver(dir, DB, "jm.cfg");
        assertEquals(0, run.exit, run.toString());
        try (Connection c = Harness.connect(DB)) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.jm");
            rs.next();
            // All 10 rows must be present, including the last batch.
            assertEquals(10, rs.getInt(1), Files.readString(dir.resolve("jdriver_log.txt")));
        }
    }

    /** Jcryptcrash2 without transize inserts and commits until the end flag file appears. */
    @Test
    void jcryptcrash2WithoutTransizeKeepsInserting() throws Exception {
        Path dir = Harness.workDir("jcryptcrash2");
        try (Connection c = Harness.connect(DB)) {
            // The table is created directly here, since this configuration has no ddl line.
            c.createStatement().execute("create schema if not exists pub");
            c.createStatement().execute("create table pub.jc2 (f1 integer primary key, f2 varchar(30))");
        }
        // JDriver sleeps 1500 ms and then runs touch in the work folder to create endflagfile.
        Files.writeString(dir.resolve("jc2.cfg"), "jdbc.crypt.Jcryptcrash2 table=pub.jc2"
                + " fields=\"f1,f2\" types=\"i,c\" TIL=RC trantype=commit url=\"" + Harness.url(DB)
                + "\" driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"\n"
                + "sleep time=1500\nsh cmd=\"touch endflagfile\"\n");
        Harness.Run run = Harness.jdriver(dir, DB, "jc2.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        try (Connection c = Harness.connect(DB)) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.jc2");
            rs.next();
            // More than one row shows that inserts kept going after the first.
            assertTrue(rs.getInt(1) > 1, log);
        }
    }
}
