/*
 * Checks the file rules behind backup, restore and the log. Files are zipped and unzipped through
 * FileUtils, and entry names that would land outside the target folder are refused. Access rights
 * are read as an octal string only once the logger is marked as rooted. Every test works inside a
 * TemporaryFolder, so nothing is left behind on disk.
 */
package info.ellefen.javaasanatimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.error.ArchiveException;
import app.fileutils.AccessibleFile;
import app.fileutils.FileUtils;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.logging.AppLogger;

/** The rules under backup, restore and the log: zip/unzip, access rights. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    /**
     * JUnit makes a fresh root folder before each test and deletes it afterwards, so names such as
     * "restored" or "target2" never meet files from another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaces the file's content with the text as UTF-8 and returns the same file, so it can wrap
     * tmp.newFile in a single expression.
     */
    static File write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Reads the whole file back as UTF-8, the same encoding write uses, so the round-trip
     * comparisons are byte-exact.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipThenUnzipGivesTheFilesBack() throws Exception {
        File timers = write(tmp.newFile("timers.json"), "{\"timers\":[]}");
        // The empty content checks that a zero-length entry comes back as an empty file, not as a
        // missing one.
        File settings = write(tmp.newFile("settings.json"), "");
        File zip = new File(tmp.getRoot(), "data.yat");
        FileUtils.zipFiles(new String[]{timers.getPath(), settings.getPath()}, zip.getPath());

        // The folder does not exist yet, so the reads below only succeed if unzip creates it and
        // names each entry by the bare file name rather than the temp path.
        File target = new File(tmp.getRoot(), "restored");
        FileUtils.unzip(zip.getPath(), target.getPath());
        assertEquals("{\"timers\":[]}", read(new File(target, "timers.json")));
        assertEquals("", read(new File(target, "settings.json")));
    }

    @Test
    public void unzipCreatesTheFolderOfAnEntry() throws Exception {
        File zip = new File(tmp.getRoot(), "nested.yat");
        // The archive is built by hand because zipFiles is given only file paths and cannot make
        // an entry name that holds a folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // No separate "sub/" directory entry is written, so unzip must create the parent
            // folder of the file entry itself.
            out.putNextEntry(new ZipEntry("sub/timers.json"));
            out.write('x');
        }
        File target = new File(tmp.getRoot(), "restored");
        FileUtils.unzip(zip.getPath(), target.getPath());
        assertEquals("x", read(new File(target, "sub/timers.json")));
    }

    @Test
    public void unzipRefusesAnEntryOutsideTheTarget() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.yat");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Resolved against "target", this name climbs to the sibling folder "target2".
            out.putNextEntry(new ZipEntry("../target2/evil.json"));
            out.write(1);
        }
        // The folder exists so that the write would succeed if it were not refused, which makes
        // the final exists check meaningful.
        new File(tmp.getRoot(), "target2").mkdirs();
        try {
            FileUtils.unzip(zip.getPath(), new File(tmp.getRoot(), "target").getPath());
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ArchiveException);
            assertTrue(e.getMessage(), e.getMessage().contains("outside of the target directory"));
        }
        assertFalse(new File(tmp.getRoot(), "target2/evil.json").exists());
    }

    @Test
    public void accessRightsAreReadAsOctalOnlyWithRoot() throws Exception {
        AppLogger logger = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup().get().logger;
        File f = tmp.newFile("rights");
        AccessibleFile file = new AccessibleFile(logger, f.getPath());
        assertNull("no root", FileUtils.getAccessRights(logger, file));

        logger.rooted = true;
        // Each triplet adds r=4, w=2, x=1: rwx is 7, r-x is 5 and --- is 0, giving "750".
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        assertEquals("750", FileUtils.getAccessRights(logger, file));
        // rw- is 6, -w- is 2 and r-- is 4, giving "624"; this case puts a write-only group in the
        // middle.
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw--w-r--"));
        assertEquals("624", FileUtils.getAccessRights(logger, file));
        // Reading the rights leaves the logger enabled.
        assertTrue(logger.isEnabled());
    }
}
