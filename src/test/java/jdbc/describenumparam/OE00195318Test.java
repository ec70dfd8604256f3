/*
 * Loads OE00195318.ddl into its own database, runs the program once and cuts its output between
 * each case's start and done markers. Case 02 must print four data rows and case 03 none. The
 * whole output must not contain the "Unexpection exception" text.
 */
package jdbc.describenumparam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Parameters in numeric expressions of a prepared query, on the table of OE00195318.ddl. */
class OE00195318Test {

    @Test
    void parameterComparedWithAConstantSelectsAllRowsOrNone() throws Exception {
        String db = "OE00195318Test";
        Path dir = Harness.workDir("describenumparam");
        Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", db, "-S",
                String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile", Path.of(
                        "src/main/java/jdbc/describenumparam/OE00195318.ddl").toAbsolutePath()
                        .toString());
        Harness.Run run = Harness.run(dir, Harness.commonProps(db), null,
                "jdbc.describenumparam.OE00195318");
        String out = run.out;
        // A missing marker makes indexOf return -1 and substring throw, which fails the test.
        String case02 = out.substring(out.indexOf("Case 02: setInt(1, 2)"),
                out.indexOf("Case 02.  done."));
        // The pattern is a line starting with a number, a tab, one letter a to d and a tab; pieces
        // minus one gives the count of 4 rows.
        assertEquals(4, case02.split("\n[0-9.]+\t[a-d]\t", -1).length - 1, run.toString());
        String case03 = out.substring(out.indexOf("Case 03: setBigDecimal"),
                out.indexOf("Case 03.  done."));
        // No tab at all in the case 03 slice means no data row was printed.
        assertEquals(0, case03.split("\t", -1).length - 1, run.toString());
        // indexOf returns -1 only when the text is absent from the whole output.
        assertEquals(-1, out.indexOf("Unexpection exception"), run.toString());
    }
}
