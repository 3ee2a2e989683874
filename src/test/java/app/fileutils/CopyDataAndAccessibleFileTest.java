/*
 * Robolectric tests of FileUtils.copyData and AccessibleFile. The copyData test uses in-memory
 * streams whose close and flush calls are counted, so it can check that the data arrives intact
 * and that each stream is flushed or closed the expected number of times. It also checks which
 * exceptions come from null input and from a failing read. The AccessibleFile test works on real
 * files under the app's files directory: constructor checks, access level, reading and writing,
 * creation, mkdirs and delete.
 */
package app.fileutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.asana.voice.MainActivityLogger;
import app.error.ArchiveException;
import info.ellefen.logging.AppLogger;

@RunWith(RobolectricTestRunner.class)
public class CopyDataAndAccessibleFileTest {
    @Test
    public void copyDataCopiesFlushesAndClosesBothStreams() {
        // 1500 KiB forces many reads through any fixed buffer; i * 31 cut to a byte gives a
        // repeating pattern, so a lost or reordered chunk makes the arrays differ.
        byte[] data = new byte[1500 * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        // closed[0] counts closes of the input stream and closed[1] closes of the output;
        // flushes[0] counts output flushes.
        int[] closed = new int[2];
        int[] flushes = new int[1];
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override public void flush() { flushes[0]++; }
            @Override public void close() { closed[1]++; }
        };
        FileUtils.copyData(new ByteArrayInputStream(data) {
            @Override public void close() { closed[0]++; }
        }, out);
        assertArrayEquals(data, out.toByteArray());
        // Exactly one flush is expected, not one per chunk.
        assertEquals(1, flushes[0]);
        assertArrayEquals(new int[] {1, 1}, closed);

        assertThrows(NullPointerException.class, () -> FileUtils.copyData(null, out));
        InputStream broken = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("disk gone"); }
        };
        // An IOException from reading comes back wrapped in ArchiveException, with the cause's
        // text kept in the message.
        assertTrue(assertThrows(ArchiveException.class, () -> FileUtils.copyData(broken, out)).getMessage().contains("disk gone"));
    }

    @Test
    public void accessibleFileOnPlainFiles() throws Exception {
        AppLogger logger = new MainActivityLogger(RuntimeEnvironment.getApplication(), null);
        // A null logger and an empty path are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new AccessibleFile(null, "/tmp/x"));
        assertThrows(IllegalArgumentException.class, () -> new AccessibleFile(logger, ""));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "af");
        assertTrue(dir.mkdirs());
        File plain = new File(dir, "a.txt");
        Files.write(plain.toPath(), "old".getBytes());
        AccessibleFile file = new AccessibleFile(logger, plain.getPath());
        assertEquals(2, file.getAccessLevel());
        assertTrue(file.canRead());
        assertTrue(file.canReadWrite());
        // On an existing file createNewFile still returns true and leaves the file empty.
        assertTrue(file.createNewFile());
        assertEquals(0, file.length());
        new AccessibleFile(logger, new File(dir, "x/y").getPath()).mkdirs();
        assertTrue(new File(dir, "x/y").isDirectory());
        // mkdirs below a regular file throws IOException rather than returning false.
        assertThrows(IOException.class, () -> new AccessibleFile(logger, new File(plain, "z").getPath()).mkdirs());

        AccessibleFile folder = file.getParentFile();
        assertTrue(folder.canReadWrite());
        assertFalse(new File(dir, "SampleTestFile").exists());
        assertTrue(file.delete());
        assertFalse(plain.exists());
        // A second delete of a file that no longer exists still returns true, and the access level
        // then reads 4 instead of 2.
        assertTrue(file.delete());
        assertEquals(4, file.getAccessLevel());
    }
}
