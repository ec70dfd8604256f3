package jdbc.jsql;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The interactive SQL tool, with its commands on standard input. */
class ProJsqlTest {

    /**
     * Runs pro_jsql with the commands as standard input. DRIVER goes in the property map, and URL,
     * user and password go in as arguments.
     */
    private static Harness.Run jsql(String commands) throws Exception {
        return Harness.run(Harness.workDir("jsql"),
                Map.of("DRIVER", "com.ddtek.jdbc.openedge.OpenEdgeDriver"), commands,
                "jdbc.jsql.pro_jsql", Harness.url("jsql"), Harness.USER, Harness.PASSWORD);
    }

    @Test
    void preparesSetsParametersExecutesAndDisplays() throws Exception {
        // exec runs only what save stored. '#7' sets an integer parameter and a quoted value a
        // character one. The select runs over two lines because it ends at ';', not at the line
        // break.
        Harness.Run run = jsql("prepare create table pub.fruit (id integer, name varchar(20));\n"
                + "save prepared statement;\n"
                + "exec prepared statement;\n"
                + "prepare insert into pub.fruit values (?, ?);\n"
                + "save prepared statement;\n"
                + "set parameter 1 #7;\n"
                + "set parameter 2 'red apple';\n"
                + "exec prepared statement;\n"
                + "display results on;\n"
                + "select id, name from pub.fruit\n"
                + "  where id = 7;\n"
                + "tables FRUIT;\n"
                + "quit;\n");
        String out = run.out;
        assertTrue(out.contains("There are 2 parameters in this stmt."), out);
        assertTrue(out.contains("parameter1: integer value 7"), out);
        assertTrue(out.contains("parameter2: character value red apple"), out);
        assertTrue(out.contains("RowCount is 1"), out);
        // With display results on, a result prints a header, a dash line as long as it ("ID,NAME"
        // has 7 characters, so 7 dashes), then one comma-joined line per row.
        assertTrue(out.contains("ID,NAME\n-------\n7,red apple\n"), out);
        assertTrue(out.contains("Number of rows = 1"), out);
        assertTrue(out.contains(",PUB,FRUIT,BASE TABLE,"), out);
    }

    @Test
    void namedStatementsAreSavedExecutedAndReleased() throws Exception {
        // The first saved name takes slot 0. A bare "q" also ends the session.
        Harness.Run run = jsql("prepare values (1);\n"
                + "save prepared statement 3;\n"
                + "exec prepared statement 3;\n"
                + "release prepared statement 3;\n"
                + "exec prepared statement 3;\n"
                + "q\n");
        String out = run.out;
        assertTrue(out.contains("prepared statement saved in name slot [0] with name 3"), out);
        assertTrue(out.contains("executing prepared statement from name slot [0] with name 3"), out);
        assertTrue(out.contains("Number of rows = 1"), out);
        assertTrue(out.contains("released prepared statement from name slot [0] with name 3"), out);
        // After release, exec by the same name finds nothing and reports it.
        assertTrue(out.contains("cannot find saved prepared statement with name 3"), out);
    }

    @Test
    void aCommandThatCannotRunIsReportedAndTheSessionGoesOn() throws Exception {
        // exec with nothing saved prints a null statement, and the next query still runs and
        // returns its row.
        Harness.Run run = jsql("exec prepared statement;\n"
                + "values (1);\n"
                + "quit;\n");
        String out = run.out;
        assertTrue(out.contains("executing  unnamed prepared statement (null)."), out);
        assertTrue(out.contains("Number of rows = 1"), out);
    }
}
