package jdbc.rename;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * The rename programs on the tables of the shipped rename.sql, loaded with the project's
 * loader; each statement runs on its own and the ones that pass are committed together.
 */
class RenameConstraintsTest {

    private static final String DB = "renameconstraints";

    /**
     * Joins the first two columns of each row with "/" in query order. A SQL NULL shows as "null".
     */
    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = Harness.connect(DB);
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "/" + rs.getString(2));
            }
        }
        return rows;
    }

    @Test
    void checkForeignKeyAndNotNullConstraintsKeepTheGoodRows() throws Exception {
        Path dir = Harness.workDir("rename");
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", DB,
                "-S", String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile",
                Path.of("src/main/java/jdbc/rename/rename.sql").toAbsolutePath().toString());
        // The loader must succeed first, since every program below runs on its tables.
        assertEquals(0, load.exit, load.toString());
        // The three programs run in turn on the same database, and each must report one affected
        // row.
        for (String program : new String[] {"constraint", "foreignkey", "notnull"}) {
            Harness.Run run = Harness.run(dir, Harness.commonProps(DB), null,
                    "jdbc.rename." + program);
            assertEquals(0, run.exit, run.toString());
            assertTrue(run.out.contains("affected count: 1"), run.toString());
        }
        // 'Commedy' and 'Horor' break the check, Donnie Darko has no title row, the actors are
        // not null
        assertEquals(List.of("Miss Congeniality/Comedy", "Valentine/Horror"),
                rows("select title, movie_type from ccall.film_titles order by 1"));
        assertEquals(List.of("Miss Congeniality/Bullock", "Valentine/Boreanaz"),
                rows("select movie_title, actor_last_name from ccall.film_stars order by 1"));
    }
}
