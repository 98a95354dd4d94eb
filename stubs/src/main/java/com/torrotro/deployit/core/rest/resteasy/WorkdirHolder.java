// Replacement for the platform's REST work directory holder (the platform library is not
// available): binds a new work directory to the current thread outside a @Workdir request.
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDirContext;

public class WorkdirHolder {

    public static void initWorkdir(String prefix) {
        WorkDirContext.initWorkdir(prefix);
    }
}
