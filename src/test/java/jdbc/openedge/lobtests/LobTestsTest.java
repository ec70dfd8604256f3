package jdbc.openedge.lobtests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** LobTests run from its main on the stand-in, with the Input.xml that ships with it. */
class LobTestsTest {

    static final String DB = "LobTestsTest";

    /**
     * A working folder whose Input holds the shipped Input.xml and, for LobTests, clob and blob
     * files and uni-eng.txt; the users Input.xml names exist on the stand-in (as admins, since
     * the stand-in makes each user's schema on connect).
     */
    static Path prepare(String db, boolean lobFiles) throws Exception {
        Path dir = Harness.workDir(db);
        Path input = Files.createDirectories(dir.resolve("Input"));
        Files.copy(Path.of("src/main/java/jdbc/openedge/Input/Input.xml"),
                input.resolve("Input.xml"));
        // The fixed seed makes the blob files identical on every run. clob i repeats its text 20 +
        // 30 * i times, and blob i is 100 + 300 * i bytes, so blob19 is 5800 bytes.
        Random random = new Random(10);
        // With lobFiles false, Input holds only Input.xml.
        for (int i = 0; lobFiles && i < 20; i++) {
            Files.writeString(input.resolve(String.format("clob%02d.txt", i)),
                    ("clob text " + i + " ").repeat(20 + 30 * i));
            byte[] blob = new byte[100 + 300 * i];
            random.nextBytes(blob);
            Files.write(input.resolve(String.format("blob%02d.bin", i)), blob);
        }
        if (lobFiles) {
            // Written as UTF-8 explicitly so the non-ASCII bytes do not depend on the platform
            // default.
            Files.writeString(input.resolve("uni-eng.txt"),
                    "Grüße, naïve café – 日本語\nEnglish\n", StandardCharsets.UTF_8);
        }
        try (Connection con = Harness.connect(db); Statement st = con.createStatement()) {
            for (String user : new String[] {"supertenant", "tenant1", "tenant2", "defaultuser"}) {
                st.execute("CREATE USER IF NOT EXISTS " + user + " PASSWORD 'secret' ADMIN");
            }
        }
        return dir;
    }

    /** Each "Testcase:ID ..." header with the last PASS or FAIL line printed before the next. */
    static Map<String, String> results(String out) {
        Map<String, String> results = new LinkedHashMap<>();
        String id = null;
        for (String line : out.split("\\R")) {
            if (line.startsWith("Testcase:")) {
                // Index 9 is the length of "Testcase:", so the id runs to the first space. A
                // header with no space throws.
                id = line.substring(9, line.indexOf(' '));
                results.put(id, null);
            } else if (id != null && (line.equals("PASS") || line.equals("FAIL"))) {
                results.put(id, line);
            }
        }
        return results;
    }

    @Test
    void writesReadsAndVerifiesLobsThroughEachUser() throws Exception {
        Path dir = prepare(DB, true);
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.openedge.lobtests.LobTests",
                "inputfile=Input.xml", "tagname=user,presqlquery",
                "url=jdbc:datadirect:openedge://localhost:" + Harness.port(), "dbname=" + DB,
                "logonconsole=true");
        assertEquals(0, run.exit, run.out);
        // "TestCase:" differs in case from "Testcase:", so results does not count these pre-test
        // cases.
        assertTrue(run.out.contains("TestCase:preTestCase1\nPASS"), run.out);
        assertTrue(run.out.contains("TestCase:preTestCase2\nPASS"), run.out);
        Map<String, String> results = results(run.out);
        // 103 distinct case ids, not including the pre-test cases.
        assertEquals(103, results.size(), results.toString());
        // streams bound at end of file, LOBs read back whole, in scrolled orders, by threads,
        // NULL LOBs, setBytes and setString, and text with non-ASCII characters
        for (String id : new String[] {"1", "4a", "6a", "8a", "9a", "10a", "12a", "12b", "14a",
                "15a", "17a", "19a", "24a", "35a"}) {
            assertEquals("PASS", results.get(id), id + "\n" + run.out);
        }
        // tenant SQL, which the stand-in refuses
        assertEquals("FAIL", results.get("11a"), run.out);
        assertTrue(Files.readString(dir.resolve("Test.out")).contains("Testcase:14a"));
        // preTestCase2 seeds rows 0 to 19 through each of the three tenant users
        try (Connection con = Harness.connect(DB); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM PUB.TEST1")) {
            rs.next();
            // 20 rows through each of three users gives 60.
            assertEquals(60, rs.getInt(1));
        }
    }
}
