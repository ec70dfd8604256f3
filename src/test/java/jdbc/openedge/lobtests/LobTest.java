/*
 * Checks Lob's verify methods and length against files written into a shared work folder, and
 * streams a CLOB through ReaderInputStream to compare its bytes with the expected encoding. setUp
 * must run before either test because file() writes into dir.
 */
package jdbc.openedge.lobtests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.util.logging.Level;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import jdbc.Harness;
import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.Logging;
import jdbc.openedge.common.ReaderInputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The checks LobTests makes of each LOB it reads back, and the CLOB-to-bytes path it dumps with. */
class LobTest {

    /**
     * Set once by setUp and shared by both tests.
     */
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        dir = Harness.workDir("lob");
        Logging.setLog(Level.FINE, dir.resolve("Test.out").toString());
    }

    /**
     * Files.write creates the file or truncates an existing one, so each call replaces any earlier
     * content under that name.
     */
    static File file(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data).toFile();
    }

    static byte[] readAll(InputStream in) throws Exception {
        // as LobTests reads it: up to 1024 bytes a call until -1
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // One more read after -1 must still return -1, so the stream stays at its end instead of
        // restarting or throwing.
        assertEquals(-1, in.read());
        return out.toByteArray();
    }

    @Test
    void lobPassesOnlyWhenItHoldsExactlyTheFile() throws Exception {
        // 0xff is negative as a Java byte, so a PASS here shows bytes above 127 compare correctly.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 4};
        File blobFile = file("blob.bin", bytes);
        assertEquals(TESTRESULT.PASS, new Lob(new SerialBlob(bytes)).verifyBlobReadWrite(blobFile));
        // Same length but a different fourth byte, then a one-byte-short prefix, then no Blob at
        // all; each must be FAIL, and the null case must not throw.
        assertEquals(TESTRESULT.FAIL,
                new Lob(new SerialBlob(new byte[] {0, 1, 2, 3, 4})).verifyBlobReadWrite(blobFile));
        assertEquals(TESTRESULT.FAIL,
                new Lob(new SerialBlob(new byte[] {0, 1, 2, (byte) 0xff})).verifyBlobReadWrite(blobFile));
        assertEquals(TESTRESULT.FAIL, new Lob((Blob) null).verifyBlobReadWrite(blobFile));

        String text = "Grüße – 日本語";
        // The file is written in the platform default charset, so the PASS below needs
        // verifyClobReadWrite to compare in that charset.
        File clobFile = file("clob.txt", text.getBytes(Charset.defaultCharset()));
        assertEquals(TESTRESULT.PASS, new Lob(new SerialClob(text.toCharArray())).verifyClobReadWrite(clobFile));
        assertEquals(TESTRESULT.FAIL,
                new Lob(new SerialClob((text + "!").toCharArray())).verifyClobReadWrite(clobFile));
        assertEquals(TESTRESULT.FAIL, new Lob((Clob) null).verifyClobReadWrite(clobFile));

        // Length is -1 when the Lob holds no Blob or Clob, and the byte count otherwise, here 5.
        assertEquals(-1, new Lob((Blob) null).length());
        assertEquals(-1, new Lob((Clob) null).length());
        assertEquals(5, new Lob(new SerialBlob(bytes)).length());
    }

    @Test
    void clobStreamsAsTheBytesOfItsEncodingToTheEnd() throws Exception {
        // a surrogate pair across the 1024-character reads, then more non-ASCII text
        String text = "a".repeat(1023) + "\uD83D\uDE00 Grüße – 日本語";
        Lob clob = new Lob(new SerialClob(text.toCharArray()));
        // Without an encoding, ReaderInputStream must produce the default-charset bytes; with
        // "UTF8" it must produce the UTF-8 bytes.
        assertArrayEquals(text.getBytes(Charset.defaultCharset()),
                readAll(new ReaderInputStream(clob.getCharacterStream())));
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8),
                readAll(new ReaderInputStream(clob.getCharacterStream(), "UTF8")));
        // An empty reader yields no bytes and -1 at once.
        assertArrayEquals(new byte[0], readAll(new ReaderInputStream(new StringReader(""), "UTF8")));
        // An unknown encoding is rejected when the stream is built, not on the first read.
        assertThrows(UnsupportedEncodingException.class,
                () -> new ReaderInputStream(new StringReader(text), "no-such-encoding"));
    }
}
