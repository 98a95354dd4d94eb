/*
 * Registers a script service bound to Jython: the scheduling, release, variable, permission,
 * comment and event handling all come from DefaultScriptService, and this subclass only supplies
 * the JythonScriptExecutor and the engine name.
 */
package com.torrotro.xlrelease.script.jython;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.script.ScriptLifeCycle;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.VariableService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JythonScriptService extends DefaultScriptService {

    /**
     * Spring injects each collaborator, and each is forwarded unchanged and in the same order to
     * the parent constructor, with the Jython executor in the executor position, so adding a
     * dependency means changing both signatures.
     */
    @Autowired
    public JythonScriptService(Scheduler scheduler, ReleaseActorService releaseActorService, ScriptLifeCycle scriptLifeCycle, JythonScriptExecutor jythonScriptExecutor, AuthenticationService authenticationService, ReleaseService releaseService, VariableService variableService, PermissionChecker permissions, CiIdService ciIdService, CommentService commentService, XlrConfig xlrConfig, PasswordEncrypter passwordEncrypter, XLReleaseEventBus eventBus, TaskRepository taskRepository) {
        super(scheduler, releaseActorService, scriptLifeCycle, jythonScriptExecutor, authenticationService, releaseService, variableService, permissions, ciIdService, commentService, xlrConfig, passwordEncrypter, eventBus, taskRepository);
    }

    @Override
    public String engine() {
        // A fixed identifier for the engine this service handles, matching the Jython engine its
        // executor is built with.
        return "jython";
    }

}
