/*
 * Tests the command-line entry point by capturing what it prints and comparing that with values
 * worked out here: the MD5 hex of a temporary file, a three-line version file, and the usage text.
 * The static helpers run, md5 and today are also imported by UpdateTest.
 */
package com.mediatek.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs Main.main as a user does and returns what it printed. */
    static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed reaches the buffer before it is read back.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(args);
        } finally {
            // Restoring in finally keeps System.out from staying redirected for later tests if
            // main throws.
            System.setOut(old);
        }
        return out.toString();
    }

    static String md5(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        // Signum 1 reads the digest as a positive number, and the zero-padded width of 32 keeps
        // leading zero nibbles, so a digest starting with byte 0x0a gives "0a..." rather than
        // "a...".
        return String.format("%032x", new BigInteger(1, d));
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void generatePrintsTheFilesMd5() throws Exception {
        File f = tmp.newFile("QAAT.zip");
        Files.write(f.toPath(), "package bytes".getBytes(StandardCharsets.UTF_8));
        assertEquals(md5(f), run("-g", f.getPath()).trim());
    }

    @Test
    public void createWritesTheVersionFileInTheWorkingFolder() throws Exception {
        File f = tmp.newFile("QAAT.zip");
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        // The relative name resolves against the JVM's working folder, which is where the -c form
        // is expected to write; the finally block removes it so later runs start without it.
        File version = new File("version");
        try {
            assertTrue(run("-c", f.getPath(), "7").contains("Create Version File Success."));
            List<String> lines = Files.readAllLines(version.toPath());
            // The expected line order is the version argument, the file's MD5, then the local
            // date.
            assertEquals(Arrays.asList("7", md5(f), today()), lines);
        } finally {
            version.delete();
        }
    }

    @Test
    public void noArgumentsOrAWrongFormPrintTheUsage() {
        assertTrue(run().startsWith("java -jar AutoUpdate.jar"));
        assertTrue(run("-a", "QAAT.zip").startsWith("java -jar AutoUpdate.jar"));
    }
}
