/*
 * Exercises the publish (-a) and update (-v) forms against the share and install folders named by
 * the autoupdate.read and autoupdate.dest system properties. The package zip is built beside the
 * share folder. Each test starts and ends with clean, so no folder state carries over between
 * tests. publish zips named entries and publishes them as version 7, and setup plants a script in
 * the install folder whose marker file shows whether and how often it ran. The tests then check
 * what is printed and what lands in the install folder.
 */
package com.mediatek.autoupdate;

import static com.mediatek.autoupdate.MainTest.md5;
import static com.mediatek.autoupdate.MainTest.run;
import static com.mediatek.autoupdate.MainTest.today;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** -a and -v against the folders that surefire names in autoupdate.write, .read and .dest. */
public class UpdateTest {
    private final File share = new File(System.getProperty("autoupdate.read"));
    private final File dest = new File(System.getProperty("autoupdate.dest"));
    /**
     * The package lives in the share folder's parent rather than inside it, so clean deletes it as
     * a separate item.
     */
    private final File pkg = new File(share.getParentFile(), "package.zip");

    @Before
    public void makeFolders() throws Exception {
        // Cleaning first also clears leftovers from a run that stopped before its @After ran.
        clean();
        share.mkdirs();
        dest.mkdirs();
    }

    @After
    public void clean() throws Exception {
        for (File f : new File[] {share, dest, pkg}) {
            if (f.exists()) {
                try (Stream<Path> walk = Files.walk(f.toPath())) {
                    // Reverse path order deletes children before their folders, since File.delete
                    // does not remove a non-empty folder.
                    walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    /** An executable setup.bat in the install folder that prints much and adds a line to a marker file each time it runs. */
    private File setup() throws Exception {
        File marker = new File(dest, "installed");
        File setup = new File(dest, "setup.bat");
        // The marker path is single-quoted so spaces in the absolute path survive the shell. The
        // 100000 lines from seq put a large amount on standard output, and the test that runs this
        // script has a 60-second timeout.
        Files.write(setup.toPath(), ("#!/bin/sh\nseq 100000\necho ran >> '" + marker.getAbsolutePath() + "'\n").getBytes(StandardCharsets.UTF_8));
        // The script can only be started as a program on Unix-like systems if its executable bit
        // is set.
        setup.setExecutable(true);
        return marker;
    }

    /** Zips the entries into the package and publishes it with -a as version 7; returns what -a printed. */
    private String publish(String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pkg))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so a test can check an unzipped file's
                // content against its path.
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return run("-a", pkg.getPath(), "7");
    }

    @Test
    public void publishCopiesThePackageAndWritesItsVersionFile() throws Exception {
        assertTrue(publish("a.txt").contains("Create UpdatePackage Success."));
        assertArrayEquals(Files.readAllBytes(pkg.toPath()), Files.readAllBytes(new File(share, "QAAT.zip").toPath()));
        assertEquals(Arrays.asList("7", md5(pkg), today()), Files.readAllLines(new File(share, "version").toPath()));
    }

    @Test(timeout = 60000)
    public void updateUnzipsANewerPackageIntoTheInstallFolderAndRunsSetup() throws Exception {
        publish("a.txt", "lib/b.txt");
        File marker = setup();
        // The installed version 6 is below the published version 7, so an update is due.
        assertTrue(run("-v", "6").contains("AutoUpdate Success."));
        assertEquals(Arrays.asList("ran"), Files.readAllLines(marker.toPath()));
        assertEquals("lib/b.txt", new String(Files.readAllBytes(new File(dest, "lib/b.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dest, "a.txt").isFile());
        // The package itself must not be left in the install folder after unzipping.
        assertFalse(new File(dest, "QAAT.zip").exists());
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dest, "update.prop"))) {
            p.load(in);
        }
        assertEquals("7", p.getProperty("Version"));
    }

    @Test
    public void aFirstUpdateCreatesTheInstallFolder() throws Exception {
        // This works because makeFolders left the install folder empty.
        dest.delete();
        publish("a.txt");
        assertTrue(run("-v", "6").contains("AutoUpdate Success."));
        assertTrue(new File(dest, "a.txt").isFile());
    }

    @Test
    public void updateOnlyToANewerVersionAndNotTwiceIn8Hours() throws Exception {
        publish("a.txt");
        assertTrue(run("-v", "7").contains("No need update."));
        assertFalse(new File(dest, "a.txt").exists());
        // Version 6 would qualify, so this refusal shows that the earlier check, which found no
        // update, still counts toward the 8-hour window.
        assertTrue(run("-v", "6").contains("You have checked or updated QAAT in last 8H"));
        assertFalse(new File(dest, "a.txt").exists());
    }

    @Test
    public void aPackageThatFailsItsMd5IsNotUnzippedNorInstalled() throws Exception {
        publish("a.txt");
        File marker = setup();
        // Overwriting after publishing leaves the MD5 in the version file no longer matching the
        // package.
        Files.write(new File(share, "QAAT.zip").toPath(), new byte[] {1, 2, 3});
        assertTrue(run("-v", "6").contains("AutoUpdate Fail"));
        assertFalse(new File(dest, "a.txt").exists());
        assertFalse(marker.exists());
    }

    @Test
    public void aPackageWithAnEntryOutsideTheInstallFolderIsRefused() throws Exception {
        // The entry name "../x" resolves to the install folder's parent.
        publish("../x");
        assertTrue(run("-v", "6").contains("AutoUpdate Fail"));
        assertFalse(new File(dest.getParentFile(), "x").exists());
        // A missing update.prop shows the refused package's version was not recorded.
        assertFalse(new File(dest, "update.prop").exists());
    }
}
