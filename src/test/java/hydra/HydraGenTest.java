/*
 * Runs the hydra schema loader and the generator programs as separate runs through Harness, then
 * checks the rows they leave with SQL. The rows helper turns each result row into one space-joined
 * string, so each assertion compares a list of strings. The first test needs its steps in order:
 * users, schema load, seed rows, then Stockgen, Fundgen and Acctgen, each reading what the earlier
 * steps wrote. The second test starts its own H2 TCP server on a free port and stops it in a
 * finally block. The third test reads the configuration files that Tradergen and Histmaker write.
 */
package hydra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbc.Harness;
import jdbc.jdriver.ThreadParent;
import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

/**
 * The hydra schema loaded with the project's DDL loader, then the generators run from
 * their mains (they connect to database "hydra" on localhost at the port they are given).
 */
class HydraGenTest {

    /** The generators name this database themselves. */
    private static final String DB = "hydra";

    /**
     * Made absolute so the path does not depend on the working folder of the program that reads
     * it.
     */
    static final String SCHEMA = Path.of("src/main/resources/hydra.sql").toAbsolutePath()
            .toString();

    /**
     * Joins a row's columns with single spaces. The first column must not be null, because the
     * builder is created from it; a later null column shows as the word null.
     */
    private static List<String> rows(String db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            // The column count is read once; the loop below starts at column 2 because column 1
            // already seeds the builder.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= n; i++) {
                    row.append(' ').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void stockgenAndAcctgenFillTheLoadedSchema() throws Exception {
        // Passed as a string because each generator takes the port on its command line.
        String port = String.valueOf(Harness.port());
        try (Connection c = Harness.connect(DB); Statement st = c.createStatement()) {
            // Stockgen logs in as the OS user with no password, the others as pub/pub.
            st.execute("create user if not exists pub password 'pub' admin");
            // The name hydragen matches the user.name property that the Stockgen and Fundgen runs
            // get below.
            st.execute("create user if not exists hydragen password '' admin");
        }
        Path dir = Harness.workDir("hydragen");
        // Loads the schema as pub, the user created just above.
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload",
                "-db", DB, "-S", port, "-user", "pub", "-password", "pub", "-infile", SCHEMA);
        // The 41 tables in schemas PUB and COMMON show that the load finished; the load's output
        // is the failure message.
        assertEquals(List.of("41"), rows(DB, "select count(*) from information_schema.tables"
                + " where table_schema in ('PUB', 'COMMON')"), load.toString());
        try (Connection c = Harness.connect(DB); Statement st = c.createStatement()) {
            // Customers 7 and 9, brokers 3 and 4 and funds FA and FB are the input that Acctgen
            // and Fundgen read.
            st.execute("insert into pub.custinfo values (7, 'Ann'), (9, 'Bob')");
            st.execute("insert into pub.brokerinfo values (3, 30), (4, 40)");
            st.execute("insert into pub.mutualfundinfo (fundsym, fundname) values ('FA', 'Fund A'),"
                    + " ('FB', 'Fund B')");
        }

        // The user.name property makes Stockgen log in as hydragen.
        Harness.Run stocks = Harness.run(dir, Map.of("user.name", "hydragen"), null, "Stockgen",
                port);
        assertTrue(stocks.out.contains("Inserted 5000 stock names/prices"), stocks.toString());
        // The three counts are rows, distinct symbols and bad rows. A bad row has a symbol that is
        // not four capital letters, or a price outside 0.01 to 100.
        assertEquals(List.of("5000 5000 0"), rows(DB, "select count(*), count(distinct stocksym),"
                + " count(case when not regexp_like(stocksym, '^[A-Z]{4}$') or stockprice < 0.01"
                + " or stockprice > 100 then 1 end) from pub.stockinfo"));

        Harness.Run funds = Harness.run(dir, Map.of("user.name", "hydragen"), null, "Fundgen",
                port);
        // 100 stocks for each of the two funds, drawn at random: not both the same 100.
        List<String> held = rows(DB, "select count(*), count(distinct stocksym)"
                + " from pub.mutualfundassets");
        // Any "200 n" passes except n = 100, the case where both funds hold the same 100 symbols.
        assertTrue(held.get(0).startsWith("200 ") && !held.get(0).equals("200 100"),
                held + "\n" + funds);

        // Unlike the two runs above, this one sets no user.name property.
        Harness.Run accts = Harness.run(dir, Map.of(), null, "Acctgen", port);
        assertEquals(0, accts.exit, accts.toString());
        // Ten accounts for each customer, numbered from 1, all with the first broker; the
        // customer cursor is used up by that broker.
        assertEquals(List.of("7 3 10 1 10", "9 3 10 11 20"), rows(DB, "select custid, brokerid,"
                + " count(*), min(acctid), max(acctid) from pub.acct group by custid, brokerid"
                + " order by custid"));
        // Every account must match this rule; for example, account 11 of customer 9 at broker 3
        // needs taxpayerid 11 * 9 * 3 = 297.
        assertEquals(List.of("0"), rows(DB, "select count(*) from pub.acct where"
                + " accttype <> 'Personal' or taxpayerid <> acctid * custid * brokerid"
                + " or acctnetworth < 0"));
    }

    /**
     * Assetgen on a stand-in server of its own (its database name is fixed): symbol tables holding
     * fewer rows than its arrays, some none, as the user fills them.
     */
    @Test
    void assetgenHoldsOnlyLoadedSymbols() throws Exception {
        // The database files of this server live in this folder.
        Path dir = Harness.workDir("assetgen");
        int free;
        // Binding port 0 makes the system choose an unused port, which is read and then released
        // for the server.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        // With -ifNotExists the server creates the hydra database on the first connection, under
        // -baseDir.
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(free), "-ifNotExists",
                "-baseDir", dir.toString()).start();
        // The finally block stops the server even when an assertion fails.
        try {
            String port = String.valueOf(free);
            // The ./ path puts the database under the server's base folder.
            String url = "jdbc:h2:tcp://localhost:" + port + "/./" + DB;
            // The first user to connect is the administrator.
            DriverManager.getConnection(url, "pub", "pub").close();
            // This load uses the same loader command as the first test, pointed at this server's
            // port.
            Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db",
                    DB, "-S", port, "-user", "pub", "-password", "pub", "-infile", SCHEMA);
            try (Connection c = DriverManager.getConnection(url, "pub", "pub");
                 Statement st = c.createStatement()) {
                // Thirty stocks, S1 to S30, each priced at 1.
                st.execute("insert into pub.stockinfo select 'S' || x, 1 from system_range(1, 30)");
                // Only stocks, currencies and one fund get rows; commodities, metals and bonds
                // stay empty.
                st.execute("insert into pub.currencyinfo (currencysym) values ('EUR'), ('YEN')");
                st.execute("insert into pub.mutualfundinfo (fundsym) values ('FA')");
                st.execute("insert into pub.acct (acctid, custid) values (1, 7), (2, 7)");
            }
            Harness.Run assets = Harness.run(dir, Map.of(), null, "Assetgen", port, "1", "1", "3");
            List<String> held = new ArrayList<>();
            try (Connection c = DriverManager.getConnection(url, "pub", "pub");
                 ResultSet rs = c.createStatement().executeQuery("select acctid, count(*),"
                         + " count(coalesce(stocksym, currencysym, commoditysym, metalsym, bondsym,"
                         + " fundsym)) from pub.acctassets group by acctid order by acctid")) {
                while (rs.next()) {
                    held.add(rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
                }
            }
            // Each of accounts 1 and 2 gets 25 rows, and each row names a symbol.
            assertEquals(List.of("1 25 25", "2 25 25"), held, load + "\n" + assets);
            assertEquals(0, assets.exit, assets.toString());
            // Commodities only, as many as its array holds: any of them can be drawn.
            try (Connection c = DriverManager.getConnection(url, "pub", "pub");
                 Statement st = c.createStatement()) {
                // The statements run in one call, separated by semicolons. They leave commodities
                // as the only filled symbol table: 500 symbols, C1001 to C1500, plus a new account
                // 3.
                st.execute("delete from pub.stockinfo; delete from pub.currencyinfo;"
                        + " delete from pub.mutualfundinfo;"
                        + " insert into pub.acct (acctid, custid) values (3, 7);"
                        + " insert into pub.commodityinfo (commoditysym)"
                        + " select 'C' || (1000 + x) from system_range(1, 500)");
            }
            assets = Harness.run(dir, Map.of(), null, "Assetgen", port, "1", "3", "4");
            try (Connection c = DriverManager.getConnection(url, "pub", "pub");
                 ResultSet rs = c.createStatement().executeQuery("select count(*) from"
                         + " pub.acctassets where acctid = 3 and commoditysym > 'C1050'")) {
                assertTrue(rs.next() && rs.getInt(1) > 0, assets.toString());
            }
        } finally {
            server.stop();
        }
    }

    /** Tradergen and Histmaker write JDriver configurations: every line names a thread class. */
    @Test
    void generatedConfigurationsNameThreadClasses() throws Exception {
        Path dir = Harness.workDir("hydracfg");
        // Tradergen gets the argument 7; each generator must exit with status 0 before its files
        // are read.
        assertEquals(0, Harness.run(dir, Map.of(), null, "Tradergen", "7").exit);
        assertEquals(0, Harness.run(dir, Map.of(), null, "Histmaker").exit);
        List<String> cautions = new ArrayList<>();
        for (String cfg : List.of("trader.cfg", "hist.cfg", "others.cfg")) {
            for (String line : Files.readAllLines(dir.resolve(cfg))) {
                // Blank lines carry no thread class and are skipped.
                if (line.isBlank()) {
                    continue;
                }
                String[] words = line.split(" ");
                // The first word of each line must load as a class that extends or implements
                // ThreadParent.
                assertTrue(ThreadParent.class.isAssignableFrom(Class.forName(words[0])), line);
                // The check on cfg comes first, so only trader.cfg lines must have a second word.
                if (cfg.equals("trader.cfg") && words[1].startsWith("caution=")) {
                    cautions.add(words[1].substring("caution=".length()));
                }
            }
        }
        // The caution values appear in file order: seven matching trader lines cycle 1 to 5 and
        // start again at 1.
        assertEquals(List.of("1", "2", "3", "4", "5", "1", "2"), cautions);
    }
}
