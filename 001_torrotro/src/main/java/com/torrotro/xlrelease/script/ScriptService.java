/*
 * Entry points for executing a ResolvableScriptTask, a CustomScriptTask or a task's precondition,
 * each given ScriptCallback objects for its outcomes, and for reporting the engine as a string.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;

public interface ScriptService {

    void executeScriptTask(ResolvableScriptTask scriptTask, ScriptCallback successCallback, ScriptCallback errorCallback);
    void executeCustomScriptTask(CustomScriptTask customScriptTask, ScriptCallback successCallback, ScriptCallback errorCallback);
    void executePrecondition(Task task, ScriptCallback successCallback, ScriptCallback failureCallback, ScriptCallback errorCallback);
    String engine();
}
