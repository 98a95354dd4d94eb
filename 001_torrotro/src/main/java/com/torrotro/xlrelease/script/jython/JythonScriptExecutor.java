/*
 * Runs Jython scripts through the inherited JSR-223 executor, first evaluating a fixed set of
 * Python helper files into the same ScriptContext so the user script shares their definitions.
 * Plain evalScript checks policy permissions by default. evalScriptWithApi also loads a wrapper
 * library, globals and the release API script, then wraps the bindings named in the context, runs
 * the script and unwraps them. Both paths end in evalScriptWithUtilities, which runs the user
 * script privileged, with or without the permission-checked access control context.
 */
package com.torrotro.xlrelease.script.jython;

import com.google.common.collect.Lists;
import com.torrotro.platform.script.jython.EngineInstance;
import com.torrotro.platform.script.jython.Syntactic;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.Jsr223ScriptExecutor;
import com.torrotro.xlrelease.script.ScriptPermissionsProvider;

import java.util.List;

import javax.script.ScriptContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.collection.JavaConversions;

@Component
public class JythonScriptExecutor extends Jsr223ScriptExecutor {
    /**
     * Evaluated in this order into the script context before each user script, on both evaluation
     * paths.
     */
    private static final List<String> PYTHON_UTILITIES = Lists.newArrayList(
            "xlrelease/XLRequest.py",
            "xlrelease/XLResponse.py",
            "xlrelease/CredentialsFallback.py",
            "xlrelease/HttpRequest.py",
            "xlrelease/HttpResponse.py"
    );

    @Autowired
    public JythonScriptExecutor(ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        super(EngineInstance.jython(), scriptPermissionsProvider, xlrConfig);
    }

    @Override
    public Object evalScript(String script, ScriptContext scriptContext) throws Exception {
        // Policy permission checks are switched on when the caller does not choose.
        return this.evalScript(script, scriptContext, true);
    }

    @Override
    public Object evalScript(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        return this.evalScriptWithUtilities(script, scriptContext, checkPolicyPermissions);
    }

    @Override
    public Object evalScriptWithApi(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        // These three scripts run before bindings are wrapped and before the user script, so their
        // definitions already exist in the context when those steps execute.
        evalUtilityScript(Syntactic.wrapperLib().scriptContent(), scriptContext);
        loadAndEval("xlrelease/globals.py", scriptContext);
        loadAndEval("xlrelease/XLReleaseApi.py", scriptContext);
        wrapBindings(scriptContext);
        // The result is held so the unwrap step can run before it is returned.
        Object result = evalScriptWithUtilities(script, scriptContext, checkPolicyPermissions);
        unwrapBindings(scriptContext);
        return result;
    }

    private Object evalScriptWithUtilities(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        for (String pythonFile : PYTHON_UTILITIES) {
            loadAndEval(pythonFile, scriptContext);
        }
        // When checks are off a null access control context is passed; otherwise the inherited
        // permission-restricted context applies.
        return evalScriptPrivileged(script, scriptContext, checkPolicyPermissions ? getAccessControlContext() : null);
    }

    private void wrapBindings(ScriptContext scriptContext) {
        // The attribute is optional: if it is absent, no wrapping script is generated or
        // evaluated.
        List<String> bindingsToWrap = (List<String>) scriptContext.getAttribute(CONTEXT_BINDINGS_TO_WRAP);
        if (bindingsToWrap != null) {
            evalUtilityScript(JythonScriptHelper.wrapBindings(JavaConversions.collectionAsScalaIterable(bindingsToWrap)).scriptContent(), scriptContext);
        }
    }

    private void unwrapBindings(ScriptContext scriptContext) {
        // Mirrors wrapBindings but reads a separate context attribute, so the wrapped and
        // unwrapped lists can differ.
        List<String> bindingsToUnwrap = (List<String>) scriptContext.getAttribute(CONTEXT_BINDINGS_TO_UNWRAP);
        if (bindingsToUnwrap != null) {
            evalUtilityScript(JythonScriptHelper.unwrapBindings(JavaConversions.collectionAsScalaIterable(bindingsToUnwrap)).scriptContent(), scriptContext);
        }
    }
}
