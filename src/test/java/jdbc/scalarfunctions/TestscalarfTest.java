/*
 * Runs testscalarf with the absolute path of the shipped statement.properties and the arguments 4
 * and 1. It checks that a string parameter was bound and that the function results print as
 * tab-separated rows.
 */
package jdbc.scalarfunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** testscalarf run from its main with the statement.properties shipped beside it. */
class TestscalarfTest {

    @Test
    void runsTheConfiguredScalarFunctionsWithTheirParameters() throws Exception {
        String config = Path.of("src/main/java/jdbc/scalarfunctions/statement.properties")
                .toAbsolutePath().toString();
        Harness.Run run = Harness.run(Harness.workDir("scalarf"), Harness.commonProps("scalarf"),
                null, "jdbc.scalarfunctions.testscalarf", config, "4", "1");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("setString with value: Hello World at param 2"), run.toString());
        // Each printed row ends with a tab before the newline, so the expected text has one too.
        assertTrue(run.out.contains("1\tHELLO WORLD\thello world\t11\t2001\t\n"
                + "2\tABC\tabc\t3\t1999\t\n"), run.toString());
        assertTrue(run.out.contains("Hello World!\t6\t1\t\n"), run.toString());
    }
}
