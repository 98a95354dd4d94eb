// Replacement for the platform's work directory context (the platform library is not available):
// the work directory of the current thread. Made as a bean with the server's work folder, under
// which every work directory is created.
package com.torrotro.deployit.repository;

import java.io.File;

public class WorkDirContext {
    private static final ThreadLocal<WorkDir> CURRENT = new ThreadLocal<>();
    private static volatile File root = new File("work");

    public WorkDirContext(String workFolder) {
        root = new File(workFolder);
    }

    public static void initWorkdir(String prefix) {
        CURRENT.set(new WorkDir(root, prefix));
    }

    public static WorkDir get() {
        return CURRENT.get();
    }

    /**
     * Unbinds the thread's work directory; its files stay until it is deleted.
     */
    public static void clear() {
        CURRENT.remove();
    }
}
