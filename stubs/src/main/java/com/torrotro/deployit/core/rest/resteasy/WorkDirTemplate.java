// Replacement for the platform's work directory template (the platform library is not
// available): runs a callback with the thread's work directory, then deletes and unbinds it.
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;

import java.util.function.Function;

public class WorkDirTemplate {

    public static <T> T cleanOnFinally(Function<WorkDir, T> callback) {
        WorkDir workDir = WorkDirContext.get();
        try {
            return callback.apply(workDir);
        } finally {
            if (workDir != null) {
                workDir.delete();
            }
            WorkDirContext.clear();
        }
    }
}
