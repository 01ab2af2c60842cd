/*
 * Checks a shared release folder for a newer packaged build, then downloads it, verifies it,
 * unpacks it into a local install folder and runs its setup script; it can also prepare such a
 * release from the publishing side. On the client, main runs needAutoUpdate, then autoUpdate, then
 * autoInstall in that order. needAutoUpdate fills the instance fields md5, updateVersion and
 * updateTime, and autoUpdate reads md5 from them. The release's version file holds an integer
 * version on line one, the lowercase hex MD5 of the zip on line two and an optional date on line
 * three; the publishing methods write that same layout. The marker file update.prop limits checks
 * to one every eight hours.
 */
package com.mediatek.autoupdate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Main {
    public static String version = "00.06";

    private static final int BUFFER_SIZE = 8192;

    private static final String SOURCE_PATH_READ = System.getProperty("autoupdate.read", "\\\\fileserver.example\\script\\WirelessTools\\ToolRelease\\QAAT\\");

    private static final String SOURCE_PATH_WRITE = System.getProperty("autoupdate.write", "C:\\Users\\user01\\AppData\\Roaming\\Microsoft\\Windows\\Network Shortcuts\\QAAT-Upload-FTP\\");

    private static final String DEST_PATH = System.getProperty("autoupdate.dest", "C:/QAAT/");

    private static final String SETUP_FILE = "setup.bat";

    private static final String VERSION_FILE = "version";

    private static final String QAAT_FILE = "QAAT.zip";

    private static final String UPDATE_INFO_FILE = "update.prop";

    /**
     * Installed version from the command line, set by main before needAutoUpdate compares it with
     * the remote integer.
     */
    private int nowVersion;

    /**
     * Remote version read from the version file; it stays 0 if the file does not start with an
     * integer.
     */
    private int updateVersion;

    /**
     * Expected lowercase hex digest of the remote zip, read by needAutoUpdate and needed later by
     * autoUpdate.
     */
    private String md5;

    private String updateTime;

    /**
     * Written to update.prop; preCheckFileUpdateTime reads only that file's modification time, not
     * the CreateTime value stored in it.
     */
    private Properties updateInfos = new Properties();

    /**
     * Returns false when update.prop was modified within the last eight hours, and true when the
     * file is missing or unreadable. For example, a file touched three hours ago gives 10,800,000
     * ms, which is below 28,800,000, so the check is skipped.
     */
    private boolean preCheckFileUpdateTime() {
        File f = new File(DEST_PATH + UPDATE_INFO_FILE);
        boolean re = true;
        if (f.isFile() && f.exists() && f.canRead()) {
            // Last update time
            long lastMod = f.lastModified();
            // Now time
            long now = new Date().getTime();
            if (now - lastMod < 8 * 3600 * 1000) {
                re = false;
            }
        }
        return re;
    }

    /**
     * Reads the remote version file and returns true only when it has an integer, then a digest
     * line, and the integer is greater than nowVersion. update.prop is rewritten even when no
     * update is found, so this also starts the eight-hour wait.
     */
    public boolean needAutoUpdate() {
        boolean re = false;
        /** preCheck */
        if (!preCheckFileUpdateTime()) {
            System.out.println("You have checked or updated QAAT in last 8H,don't update agian.");
            return false;
        }
        Scanner s = null;
        try {
            System.out.println("Check the new QAAT version from:" + SOURCE_PATH_READ);
            s = new Scanner(new File(SOURCE_PATH_READ, VERSION_FILE));
            if (s.hasNextInt()) {
                updateVersion = s.nextInt();
                // Consumes the rest of the first line so that the next nextLine call returns the
                // digest line rather than an empty remainder.
                s.nextLine();
                if (s.hasNext()) {
                    md5 = s.nextLine().trim();
                    if (updateVersion > nowVersion) {
                        re = true;
                    }
                    
                    // The date line is optional; updateTime stays null when the file has only two
                    // lines.
                    if (s.hasNextLine()) {
                        updateTime = s.nextLine().trim();
                    }
                }
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            updateInfos.setProperty("CreateTime", dateFormat.format(new Date()));
            updateInfos.setProperty("Version", String.valueOf(updateVersion));
            // Creates the install folder first because the marker file is written there, possibly
            // before any update has run.
            new File(DEST_PATH).mkdirs();
            try (FileOutputStream out = new FileOutputStream(DEST_PATH + UPDATE_INFO_FILE)) {
                updateInfos.store(out, "QAAT Update Info");
            }

        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            // A missing remote file leaves re false. update.prop is not written in this case, so
            // the next run checks again without waiting.
            re = false;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            re = false;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return re;
    }

    /**
     * Runs setup.bat from the install folder and blocks until it exits. It returns true once the
     * script has finished, whatever its exit code. It returns false, without running anything,
     * when the script is missing or cannot be executed.
     */
    public boolean autoInstall() {
        System.out.println("auto install start...");
        File f = new File(DEST_PATH + SETUP_FILE);
        boolean re = false;
        if (f.exists() && f.canExecute() && f.canRead()) {
            try {
                // Output is discarded rather than piped, so a chatty script cannot fill an unread
                // pipe buffer and stall while waitFor is pending.
                Process process = new ProcessBuilder(f.getAbsolutePath()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                PrintStream ps = new PrintStream(process.getOutputStream());
                // Closing stdin at once gives the script end-of-input, so any prompt it shows ends
                // instead of waiting.
                ps.close();
                process.waitFor();
                re = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
        System.out.println("auto install end...");
        return re;
    }

    /**
     * Copies the zip from the release folder into the install folder, checks it against the md5
     * field, and unpacks it only if the digests match. needAutoUpdate must have run first, or md5
     * is null and the check fails.
     */
    public boolean autoUpdate() {
        File f = new File(DEST_PATH);
        boolean re = false;
        String src = DEST_PATH + QAAT_FILE;
       
        if (!f.exists()) {
            f.mkdirs();
        }

        try {
            long size = copyFile(SOURCE_PATH_READ + QAAT_FILE, src);
            // A zero-byte copy is treated as a failed download.
            if (size > 0) {
             // check MD5 
                 if (checkFileIntegrity(new File(src), md5))
                 {
                    unZip(src, DEST_PATH);
                    re = true;
                 }else
                 {
                     System.out.println("Check the file:"+src+" MD5 fail.");
                 }
                 // The downloaded zip is removed whether or not the digest matched, so a bad copy
                 // is not left beside the install.
                 f = new File(src);
                 f.delete();
            } else {
                System.out.println("copy file from " + SOURCE_PATH_READ + " fail.");
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            // Deleting the marker on failure lets the next run try again instead of waiting eight
            // hours.
            File u = new File(DEST_PATH + UPDATE_INFO_FILE);
            if (u.exists()) {
                u.delete();
            }
            re = false;
        }
        return re;
    }

    /**
     * Streams src into dest, replacing any existing dest, and returns the number of bytes copied,
     * which is 0 for an empty source.
     */
    public static long copyFile(String src, String dest) throws IOException {
        try (InputStream inStream = new FileInputStream(src); // read original path
                OutputStream outStream = new FileOutputStream(dest)) { // write to the
                                                                       // destination
                                                                       // path
            long nread = 0;
            byte buf[] = new byte[BUFFER_SIZE];
            int n;
            while ((n = inStream.read(buf)) > 0) {
                outStream.write(buf, 0, n);
                nread += n;
            }

            return nread;
        }
    }

    /**
     * Extracts every entry of the zip under path. Before anything is written, it rejects any entry
     * whose resolved location would fall outside that folder. An exception thrown midway leaves
     * the entries already written in place.
     */
    public static void unZip(String unZipfileName, String path) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(unZipfileName)))) {
            ZipEntry theEntry = null;
            File base = new File(path).getCanonicalFile();
            while ((theEntry = zipIn.getNextEntry()) != null) {
                // Entry names are joined to path unchanged, so names such as ../x resolve upward;
                // isWithin checks the resolved location before any write.
                File file = new File(path, theEntry.getName());
                if (!isWithin(base, file)) {
                    throw new IOException("Zip entry is outside of the target dir: " + theEntry.getName());
                }
                if (!theEntry.isDirectory()) {
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream fileOut = new FileOutputStream(file)) {
                        int readedBytes;
                        // read returns data only up to the end of the current entry, so this loop
                        // copies one file.
                        while ((readedBytes = zipIn.read(buf)) > 0) {
                            fileOut.write(buf, 0, readedBytes);
                        } // end while
                    }
                } else {
                    file.mkdirs();
                } // end if
                zipIn.closeEntry();
            } // end while
        }
    }

    /**
     * Compares canonical paths, so "..", "." and links are resolved first. A separator is appended
     * to the base before the prefix test so that a sibling shares no false prefix. For example,
     * base C:\QAAT becomes C:\QAAT\, which C:\QAAT2\x does not start with.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return filePath.startsWith(basePath);
    }

    /**
     * @desp Check the file integrity.
     */
    public static boolean checkFileIntegrity(File file, String md5) {
        final int readcount = 1024;
        MessageDigest md = null;
        try {
            md = java.security.MessageDigest.getInstance("MD5");
        } catch (java.security.NoSuchAlgorithmException e) {
            System.out.println(e.getMessage());
            return false;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            return false;
        }

        byte[] dataBytes = new byte[readcount];
        int nread = 0;
        try {
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            return false;
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        byte[] mdbytes = md.digest();
        // convert the byte to hex format
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the first one, which
            // keeps leading zeros. For example, byte 0x0A gives 266, which is "10a", then "0a";
            // byte -1 gives 511, which is "1ff", then "ff". Sixteen bytes give 32 characters.
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        if (sb.toString().equals(md5)) {
            return true;
        }

        System.out.println("Orgin MD5:" + md5);
        System.out.println("Now   MD5:" + sb.toString());
        return false;
    }
 
    /**
     * Returns the raw 16-byte MD5 digest, reading until read returns -1. Zero-length reads are
     * skipped rather than passed to update.
     */
    public static byte[] createChecksum(String filename) throws Exception {
        try (InputStream fis =  new FileInputStream(filename)) {

            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;

            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return complete.digest();
        }
    }

    // Hex string of the file's MD5 digest
    public static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        String result = "";

        for (int i = 0; i < b.length; i++) {
            // Uses the same three-digit trick as checkFileIntegrity, so both methods produce
            // identical lowercase strings for the same file.
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /*
     * Copies the update package to the upload folder and creates the version
     * file there.
     */
    public static boolean autoCreateUpdatePackage(String file, String version) {
        boolean re = false;
        System.out.println("Warning: You must check version in Run-QAAT-ProGuard == version");
        try {
            // The digest is computed from the local file before copying, so it describes the bytes
            // the client will receive only if the copy succeeds.
            String md5 = getMD5Checksum(file);
            System.out.println("1: Generate the MD5 of QAAT.zip: " + md5);
            copyFile(file, SOURCE_PATH_WRITE + QAAT_FILE);
            System.out.println("2: copy the QAAT file to " + SOURCE_PATH_WRITE);
            PrintStream ps = new PrintStream(SOURCE_PATH_WRITE + VERSION_FILE);
            System.out.println("3. create the version file in " + SOURCE_PATH_WRITE);
            ps.println(version);
            ps.println(md5);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // print rather than println leaves no trailing newline, which clients tolerate because
            // the date line is read only if present.
            ps.print(dateFormat.format(new Date()));
            ps.close();
            System.out.println("4. fill the version data");
            re = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }
    
    /*
     * Creates the version file in the working directory.
     */
    public static boolean createVersionFile(String file, String version) {
        boolean re = false;
        System.out.println("Warning: You must check version in Run-QAAT-ProGuard == version");
        try {
            String md5 = getMD5Checksum(file);
            System.out.println("1: Generate the MD5 of QAAT.zip: " + md5);
            PrintStream ps = new PrintStream(VERSION_FILE);
            System.out.println("2. create the version file at local");
            ps.println(version);
            ps.println(md5);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            ps.print(dateFormat.format(new Date()));
            ps.close();
            System.out.println("3. fill the version data");
            re = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }
    /**
     * Main process
     */
    public static void main(String args[]) {
        if (args == null || args.length <= 0) {
            usage();
        } else if ("-g".equals(args[0])) {// Generate the MD5 of file
            String source = null;
            if (args.length > 1) {
                source = args[1];
            } else {
                source = SOURCE_PATH_WRITE + QAAT_FILE;
            }

            try {
                System.out.println(getMD5Checksum(source));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("-v".equals(args[0])) {// version
            if (args.length > 1) {
                int version = Integer.parseInt(args[1]);
                Main m = new Main();
                // Sets the installed version before needAutoUpdate, which compares the remote
                // integer against it.
                m.nowVersion = version;
                if (m.needAutoUpdate()) {
                    System.out.println("UpdateTime:" + m.updateTime);
                    System.out.println("Update Version:" + m.updateVersion);
                    System.out.println("Now version:" + m.nowVersion);
                    if (m.autoUpdate()) {
                        System.out.println("AutoUpdate Success.");
                        // Installation runs only after the zip has been verified and unpacked; its
                        // result is not reported.
                        m.autoInstall();
                    } else {
                        System.out.println("AutoUpdate Fail");
                    }
                } else {
                    System.out.println("No need update. Now version:" + m.nowVersion
                            + ",update version:" + m.updateVersion);
                }
            } else {
                usage();
            }
        } else if ("-a".equals(args[0]) && args.length == 3) {
            System.out.println("Auto Create UpdatePackage: ");
            System.out.println("  -file:    " + args[1]);
            System.out.println("  -version: " + args[2]);
            if (autoCreateUpdatePackage(args[1], args[2]))
            {
                System.out.println("Create UpdatePackage Success."); 
            } else
            {
                System.out.println("Create UpdatePackage fail.");
            }
        } else if ("-c".equals(args[0]) && args.length == 3) {
            System.out.println("Create Version File: ");
            System.out.println("  -file:    " + args[1]);
            System.out.println("  -version: " + args[2]);
            if (createVersionFile(args[1], args[2])) {
                System.out.println("Create Version File Success.");
            } else {
                System.out.println("Create Version File fail.");
            }
        } else {
            usage();
        }

    }

    /**
     * Prints the command-line options accepted by main.
     */
    public static void usage() {
        System.out.println("java -jar AutoUpdate.jar");
        System.out.println("     -v version       :  check the version, and update.");
        System.out.println("     -g [file]        :  generate the MD5 info from file.");
        System.out.println("     -a file version  :  auto create update-package, used only by Alex Sample");
        System.out.println("     -c file version  :  create version file, used only by Alex Sample");
    }
}
