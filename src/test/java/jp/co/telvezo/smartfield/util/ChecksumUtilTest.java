/*
 * Compares ChecksumUtil.createChecksum with a SHA-256 that MessageDigest computes over the same
 * 1000 bytes, with both sides lowercased. A missing file must give null, and an empty stream must
 * still give 64 hex characters, one pair for each of the 32 digest bytes.
 */
package jp.co.telvezo.smartfield.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SHA-256 that the upload tasks put in each file's metadata. */
public class ChecksumUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checksumIsTheSha256OfTheWholeFile() throws Exception {
        File file = tmp.newFile("a.jpg");
        // longer than the 256-byte read buffer, so several reads feed the digest
        byte[] data = new byte[1000];
        // The cast wraps, so the bytes run 0 to 255 and then start again at 0.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(file.toPath(), data);
        StringBuilder expected = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) {
            // %02x keeps the leading zero, so every byte gives exactly two characters.
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), ChecksumUtil.createChecksum(file).toLowerCase());
        assertNull(ChecksumUtil.createChecksum(new File(tmp.getRoot(), "missing.jpg")));
        assertEquals(64, ChecksumUtil.readInputStreamToHash(
                new java.io.ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8))).length());
    }
}
