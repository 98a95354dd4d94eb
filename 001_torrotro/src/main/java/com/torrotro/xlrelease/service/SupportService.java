/*
 * Streams a zip archive of the given directories to an output stream the caller supplies. Each
 * directory is walked recursively, and entries are named relative to the directory's own name.
 * Lock files and missing paths are skipped. Files ending in .xml or .conf are copied line by line,
 * with any line mentioning a password replaced by a marker, while all other files are copied byte
 * for byte.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SupportService {

    private final static Logger logger = LoggerFactory.getLogger(SupportService.class);

    /**
     * Matched against the lower-cased line, so the check ignores case.
     */
    private final static String PASSWORD = "password";

    @Timed
    public void prepareZip(final OutputStream output, final List<String> directories) throws IOException {

        checkArguments(output, directories);

        logger.info("Going to zip the following directories: {}", directories);

        // Closing the ZipOutputStream writes the archive's central directory and also closes the
        // caller's output stream through the buffered wrapper.
        try (final ZipOutputStream zos = new ZipOutputStream(asBuffered(output))) {
            directories.forEach(directory -> {
                try {
                    // Checked IOExceptions cannot escape the forEach lambda, so they are wrapped
                    // in RuntimeException, which stops the remaining directories.
                    addToZip(zos, new File(directory), null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    private OutputStream asBuffered(final OutputStream os) {
        // Avoids double buffering when the caller already passed a BufferedOutputStream.
        return (os instanceof BufferedOutputStream) ? os : new BufferedOutputStream(os);
    }

    private void addToZip(final ZipOutputStream zos, final File fileToZip, final String parentDirectoryName) throws IOException {

        if (!isValidFile(fileToZip)) {
            return;
        }

        // Entry names start at the top directory's own name. For example, zipping /opt/app/conf
        // yields entries such as conf/app.conf and conf/sub/x.xml.
        String zipEntryName = fileToZip.getName();
        if (parentDirectoryName != null && !parentDirectoryName.isEmpty()) {
            zipEntryName = parentDirectoryName + "/" + fileToZip.getName();
        }

        // Only files get entries, so an empty directory leaves nothing in the archive.
        if (fileToZip.isDirectory()) {
            for (File file : fileToZip.listFiles()) {
                addToZip(zos, file, zipEntryName);
            }
        } else if (shouldScrubPasswordsInFile(fileToZip.getName())) {
            zipFileWithScrubPasswords(zos, fileToZip, zipEntryName);
        } else {
            zipFile(zos, fileToZip, zipEntryName);
        }

    }

    /**
     * Rewrites line by line, so the entry uses the platform line separator and default charset
     * rather than the file's original bytes. Any line containing "password", in any case, is replaced
     * entirely, including false matches.
     */
    private void zipFileWithScrubPasswords(final ZipOutputStream zos, final File fileToZip, final String zipEntryName) throws IOException {
        try (final BufferedReader reader = new BufferedReader(new FileReader(fileToZip))) {
            zos.putNextEntry(new ZipEntry(zipEntryName));
            while(reader.ready()) {
                String line = reader.readLine();
                if (shouldScrubPasswordsInLine(line)) {
                    line = "<line contained a password and was removed>";
                }
                zos.write((line + System.lineSeparator()).getBytes());
            }
            zos.closeEntry();
        }
    }

    private void zipFile(final ZipOutputStream zos, final File fileToZip, final String zipEntryName) throws IOException {
        zos.putNextEntry(new ZipEntry(zipEntryName));
        // Copies the raw bytes unchanged, so files of other types are never scrubbed.
        Files.copy(fileToZip.toPath(), zos);
        zos.closeEntry();
    }

    private boolean shouldScrubPasswordsInFile(final String fileName) {
        return fileName.endsWith(".xml") || fileName.endsWith(".conf");
    }

    private boolean shouldScrubPasswordsInLine(final String line) {
        return line.toLowerCase().contains(PASSWORD);
    }

    private void checkArguments(OutputStream outputStream, List<String> directories) {
        if (outputStream == null) {
            throw new IllegalArgumentException("Received null OutputStream");
        }

        if (directories == null || directories.isEmpty()) {
            throw new IllegalArgumentException("Received null or empty directories list");
        }
    }

    private boolean isValidFile(final File fileToZip) {
        // Names ending in .lck are treated as lock files and left out, just like null or missing
        // paths.
        if (fileToZip == null || !fileToZip.exists() || fileToZip.getName().endsWith(".lck")) {
            logger.info("The file or directory [{}] does not exist or is a service lock file and will not be in the zip", fileToZip != null ? fileToZip.getName() : "null");
            return false;
        }
        return true;
    }
}
