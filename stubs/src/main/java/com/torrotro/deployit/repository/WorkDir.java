// Replacement for the platform's work directory (the platform library is not available): a fresh
// temporary folder under the server's work folder, deleted with its content when done.
package com.torrotro.deployit.repository;

import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.springframework.util.FileSystemUtils;

public class WorkDir {
    private final File dir;

    public WorkDir(File root, String prefix) {
        try {
            root.mkdirs();
            dir = Files.createTempDirectory(root.toPath(), prefix).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getPath() {
        return dir.getPath();
    }

    /**
     * A new file of the given name in this folder (not yet written).
     */
    public LocalFile newFile(String name) {
        File file = new File(dir, name);
        if (!file.toPath().normalize().startsWith(dir.toPath())) {
            throw new IllegalArgumentException("File name outside the work directory: " + name);
        }
        return new LocalFile(file);
    }

    public void delete() {
        FileSystemUtils.deleteRecursively(dir);
    }
}
