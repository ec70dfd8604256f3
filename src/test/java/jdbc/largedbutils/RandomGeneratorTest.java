package jdbc.largedbutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules of RandomGenerator that the data generators rest on. */
class RandomGeneratorTest {

    // One row's worth of values, as the generator programs draw them.
    private static List<Object> row(RandomGenerator g) {
        List<Object> v = new ArrayList<>();
        v.add(g.getInteger());
        v.add(g.getBigint());
        v.add(g.getBigDecimal(5));
        v.add(g.getBoolean());
        v.add(g.getDate());
        v.add(g.getTime());
        v.add(g.getTimestamp());
        v.add(g.getTimestampTZ());
        v.add(g.getFixedString(20, false, 5));
        v.add(g.getVariableString(20, false, 5));
        v.add(g.getInteger(3));
        v.add(g.getTimestamp(2));
        return v;
    }

    @Test
    void oneSeedGivesOneSequence() {
        // Seed 4711 gives two generators equal rows. The next row from the same generator differs,
        // and seed 4712 differs too.
        RandomGenerator a = new RandomGenerator(4711);
        RandomGenerator b = new RandomGenerator(4711);
        List<Object> first = row(a);
        assertEquals(first, row(b));
        assertNotEquals(first, row(a), "the sequence moves on");
        assertNotEquals(first, row(new RandomGenerator(4712)));

        // The same generator as RandomLob: one seed, one sequence of draws.
        RandomGenerator g = new RandomGenerator(99);
        RandomLob lob = new RandomLob(99);
        for (int i = 0; i < 50; i++) {
            // RandomLob seeded the same way stays in step with RandomGenerator for all 50 draws.
            assertEquals(lob.getRand(1, 100), g.getRand(1, 100));
        }

        // Seed 0 would keep the generator at 0 forever; it is replaced.
        RandomGenerator zero = new RandomGenerator(0);
        // More than one distinct value in 20 draws from 1..1000 shows seed 0 did not stick.
        Set<Integer> draws = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            draws.add(zero.getRand(1, 1000));
        }
        assertTrue(draws.size() > 1, "seed 0 must not stick");
    }

    @Test
    void rangesAreKept() {
        RandomGenerator g = new RandomGenerator(7);
        g.setIntRangeInit(10);
        g.setIntRangeLimit(20);
        g.setInt64RangeInit(5000000000L);
        g.setInt64RangeLimit(5000000100L);
        g.setDecRangeInit("1.5");
        g.setDecRangeLimit("2.5");
        g.setDecRangeDelta("x");           // not a number: the delta stays 1
        Set<Integer> ints = new HashSet<>();
        for (int i = 0; i < 300; i++) {
            int n = g.getInteger();
            ints.add(n);
            assertTrue(n >= 10 && n <= 20, "integer " + n);
            long l = g.getBigint();
            assertTrue(l >= 5000000000L && l <= 5000000100L, "bigint " + l);
            BigDecimal d = g.getBigDecimal(2);
            assertEquals(2, d.scale());
            assertTrue(d.compareTo(new BigDecimal("1.5")) >= 0
                    && d.compareTo(new BigDecimal("2.5")) <= 0, "decimal " + d);
            // getRand bounds are inclusive at both ends.
            assertTrue(g.getRand(1, 100) >= 1 && g.getRand(1, 100) <= 100);
        }
        // The range 10..20 holds 20 − 10 + 1 = 11 values. Seeing all 11 shows both ends can be
        // drawn.
        assertEquals(11, ints.size(), "both ends and all between are drawn");

        // Cyclical values: init, then steps of delta, wrapping within the range.
        g.setIntRangeDelta(4);
        // The cycle has 11 values: record 0 gives 10, record 1 gives 10 + 4, and record 2 gives
        // 18.
        assertEquals(10, g.makeInteger(0));
        assertEquals(14, g.makeInteger(1));
        assertEquals(11, g.makeInteger(3));      // 10 + 12 mod 11
        // makeInteger(start, n) joins n successive records with ';': records 0, 1 and 2 give 10,
        // 14 and 18.
        assertEquals("10;14;18", g.makeInteger(0, 3));
        // makeDecimal(1, 2) must be exactly 1.50. BigDecimal.equals also compares scale, so "2.50"
        // checks that the scale is 2.
        assertEquals(new BigDecimal("2.50"), g.makeDecimal(1, 2).add(BigDecimal.ONE));
        // The int64 delta is never set here, and record 1 gives init + 1.
        assertEquals(5000000001L, g.makeInt64(1));
    }

    @Test
    void stringLengthsAndCharacters() {
        RandomGenerator g = new RandomGenerator(3);
        Set<Integer> lengths = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            // Fixed strings always have the asked length. Variable ones run from 1 to the maximum,
            // and a maximum of 0 gives "".
            assertEquals(30, g.getFixedString(30, false, 0).length());
            int len = g.getVariableString(30, false, 5).length();
            assertTrue(len >= 1 && len <= 30, "variable length " + len);
            lengths.add(len);
        }
        assertTrue(lengths.size() > 10, "variable strings vary in length");
        assertEquals("", g.getVariableString(0, false, 0));

        // Array forms: nelem elements joined by ';', each of the element length.
        String[] elements = g.getFixedString(18, false, 0, 4).split(";", -1);
        assertEquals(4, elements.length);
        for (String e : elements) {
            assertEquals(18, e.length());
        }
        assertEquals(5, g.getVariableString(9, false, 0, 5).split(";", -1).length);

        // Word size: a blank after every word of that many characters.
        String words = g.getFixedString(17, false, 5);
        // Length 17 with word size 5 puts blanks at 5 and 11, after each five-character word.
        for (int i = 5; i < 17; i += 6) {
            assertEquals(' ', words.charAt(i), words);
        }

        // Compression off: no character repeats the one before it.
        g.setAlphabet("ab");
        // With two letters and no repeats, the string must alternate. The pattern lets it start
        // and end with either letter.
        String s = g.getFixedString(40, true, 0);
        assertTrue(s.matches("a?(ba)*b?") && s.length() == 40, s);

        // Index characters off: letters and digits of the alphabet only.
        g.setAlphabet("a-b_c !");
        g.setIdxCharUsage(false);
        // Only a, b and c may remain once '-', '_', ' ' and '!' are barred.
        assertTrue(g.getFixedString(50, false, 0).matches("[abc]{50}"));
        assertTrue(g.makeString(12345, 20, false, 0).matches("[abc]{20}"));

        // Cyclical strings: the given length, distinct for distinct records.
        g.setIdxCharUsage(true);
        g.setAlphabet("0123456789");
        // Record 42 at length 10 with the alphabet of digits comes out as 42 zero-padded. The
        // two-element form holds records 42 and 43.
        assertEquals("0000000042", g.makeString(42, 10, false, 0));
        assertEquals("0000000042;0000000043", g.makeString(42, 10, false, 0, 2));
    }

    @Test
    void lobFilesHoldTheAskedSize() throws Exception {
        Path dir = Files.createTempDirectory("randomlob");
        RandomGenerator g = new RandomGenerator(5);
        g.setAlphabet("xyz");
        String blob = dir.resolve("blob_1").toString();
        String clob = dir.resolve("clob_1").toString();
        // try-with-resources closes both files before the blob is written again below.
        try (FileInputStream b = g.getBlob(blob, 3000); FileInputStream c = g.getClob(clob, 2000)) {
            assertEquals(3000, b.readAllBytes().length);
            byte[] text = c.readAllBytes();
            assertEquals(2000, text.length);
            assertTrue(new String(text, "US-ASCII").matches("[xyz]{2000}"));
        }
        // A new generator with the same seed and alphabet must rewrite identical blob bytes.
        RandomGenerator again = new RandomGenerator(5);
        again.setAlphabet("xyz");
        byte[] first = Files.readAllBytes(Path.of(blob));
        try (FileInputStream b = again.getBlob(blob, 3000)) {
            assertArrayEquals(first, b.readAllBytes());
        }
        // An unwritable path makes getBlob return null instead of throwing.
        assertEquals(null, g.getBlob(dir.resolve("no/such/dir").toString(), 10));
    }
}
