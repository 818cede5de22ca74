/*
 * Round-trip and path-escape tests for ZipUtils.zipFiles and unzipFiles, run on real files in a
 * JUnit temporary folder.
 */
package com.mitarel.randomringtonesmanager.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsTonesIntoAnRrmAndUnzipsThemAgain() throws Exception {
        File a = tmp.newFile("a.mp3");
        File b = tmp.newFile("b.ogg");
        Files.write(a.toPath(), new byte[] {1, 2, 3});
        Files.write(b.toPath(), new byte[] {4, 5});
        // The zips folder does not exist yet, so the test also requires zipFiles to create the
        // archive's parent folder.
        File rrm = new File(tmp.getRoot(), "zips/Party.rrm");

        assertTrue(ZipUtils.zipFiles(rrm.getPath(), new File[] {a, b}));

        File out = tmp.newFolder("out");
        assertTrue(ZipUtils.unzipFiles(rrm.getPath(), out.getPath() + "/"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(out, "a.mp3").toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(out, "b.ogg").toPath()));
    }

    @Test
    public void unzipSkipsEntriesThatLeaveTheDestinationAndFailsOnAMissingFile() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.rrm");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry climbs out with "../", one puts backslashes around "..", one is a bare
            // directory entry and one is an ordinary file inside it; each file entry holds the
            // single byte 7.
            for (String name : new String[] {"../escaped.mp3", "x\\..\\y.mp3", "dir/", "dir/ok.mp3"}) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(7);
                zos.closeEntry();
            }
        }
        // Nested as dest/inner so that an escaped "../escaped.mp3" would land in dest, where the
        // test can look for it.
        File out = tmp.newFolder("dest", "inner");

        // Skipped entries must not make the whole unzip fail.
        assertTrue(ZipUtils.unzipFiles(zip.getPath(), out.getPath() + "/"));
        assertTrue(new File(out, "dir/ok.mp3").isFile());
        assertFalse(new File(out.getParentFile(), "escaped.mp3").exists());
        assertFalse(new File(out, "y.mp3").exists());

        File missing = new File(tmp.getRoot(), "missing.rrm");
        // A missing archive gives false rather than an exception.
        assertFalse(ZipUtils.unzipFiles(missing.getPath(), out.getPath() + "/"));
    }
}
