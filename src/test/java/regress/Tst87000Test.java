package regress;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** tst87000 (scrollable, updatable result sets), pointed at the stand-in by -DURL. */
class Tst87000Test {

    @Test
    void updatesInsertsAndDeletesThroughTheResultSet() throws Exception {
        // Each test uses a database of its own, so this run's inserts and deletes do not reach the
        // refresh test.
        String url = "jdbc:JdbcProgress:T:localhost:" + Harness.port() + ":Tst87000Test";
        Harness.Run run = Harness.run(Harness.workDir("tst87000"), Map.of("URL", url), null,
                "tst87000");
        // The fruit names are written as tst87000 prints them.
        assertTrue(run.out.contains("--- check database from previous insert\n1 carrot\n2 pear\n"
                + "3 bananna\n4 grape\n5 pineapple\n*** ResultSet.deleteRow()\n"
                + "--- check database from previous delete\n1 carrot\n2 pear\n3 bananna\n"
                + "4 grape\n*** testing refreshRow()"), run.toString());
    }

    @Test
    void refreshRowShowsTheRowChangedThroughTheSecondStatement() throws Exception {
        String url = "jdbc:JdbcProgress:T:localhost:" + Harness.port() + ":Tst87000Refresh";
        Harness.Run run = Harness.run(Harness.workDir("tst87000"), Map.of("URL", url), null,
                "tst87000");
        // Row 1 reads apple after the refresh, which is the change made through the second
        // statement.
        assertTrue(run.out.contains("--- review the refreshed resultset\n1 apple\n2 pear\n"
                + "3 bananna\n4 grape\n"), run.toString());
    }
}
