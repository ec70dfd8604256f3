package transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** DbTransfer copies tables between two databases on the stand-in. */
class DbTransferTest {

    @Test
    void copiesATableInBatchesReplacingTheOldRows() throws Exception {
        // Both databases get the same table, so the rows can be copied column for column.
        for (String db : new String[] {"transfer_src", "transfer_dst"}) {
            try (Connection c = Harness.connect(db); Statement s = c.createStatement()) {
                s.execute("create schema if not exists pub");
                s.execute("create table pub.ledger (id integer, amount decimal(10,2), payee varchar(20), code char(3))");
            }
        }
        try (Connection c = Harness.connect("transfer_src"); Statement s = c.createStatement()) {
            // Row 1's quote and row 3's nulls in every column have to survive the copy.
            s.execute("insert into pub.ledger values (1, 10.50, 'O''Neil', 'AB1'), (2, 20.25, 'Ann', 'CD2'), (3, null, null, null)");
        }
        try (Connection c = Harness.connect("transfer_dst"); Statement s = c.createStatement()) {
            // Row 99 must be gone after the transfer because the old destination rows are
            // replaced.
            s.execute("insert into pub.ledger values (99, 0, 'old', 'old')");
        }
        Path dir = Harness.workDir("transfer");
        String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
        Files.writeString(dir.resolve("transfer.properties"),
                "src.url=" + Harness.url("transfer_src") + "\n"
                + "src.user=" + Harness.USER + "\nsrc.passwd=" + Harness.PASSWORD + "\n"
                + "src.driver=" + driver + "\n"
                + "dst.url=" + Harness.url("transfer_dst") + "\n"
                + "dst.user=" + Harness.USER + "\ndst.passwd=" + Harness.PASSWORD + "\n"
                + "dst.driver=" + driver + "\n"
                + "dstColumnName.openQuoteChar=\"\n"
                + "dstColumnName.closeQuoteChar=\"\n"
                + "tables=pub.LEDGER\n"
                + "batchSize=2\n");
        Harness.Run run = Harness.run(dir, Map.of(), null, "DbTransfer", "transfer.properties");
        // Three rows at a batch size of 2 make one full batch of 2 and then a last row.
        assertTrue(run.out.contains("Batch executed : 1"), run.toString());
        assertTrue(run.out.contains("Rows copied : 3"), run.toString());

        StringBuilder rows = new StringBuilder();
        try (Connection c = Harness.connect("transfer_dst");
             ResultSet rs = c.createStatement().executeQuery(
                     "select id, amount, payee, code from pub.ledger order by id")) {
            while (rs.next()) {
                rows.append(rs.getInt(1)).append('=').append(rs.getBigDecimal(2)).append('=')
                        .append(rs.getString(3)).append('=').append(rs.getString(4)).append(' ');
            }
        }
        // The amount keeps its scale of 2 (10.50), and row 99 is absent.
        assertEquals("1=10.50=O'Neil=AB1 2=20.25=Ann=CD2 3=null=null=null ", rows.toString(), run.toString());
    }
}
