/*
 * Contract for evaluating a script against a ScriptContext, with or without policy permission
 * checks, plus two binding names under which the context carries variables to wrap for, or unwrap
 * into, the parent context.
 */
package com.torrotro.xlrelease.script;

import javax.script.ScriptContext;

public interface ScriptExecutor {

    /**
     * Binding name for list of variables, which should be resolved and wrapped for parent context.
     */
    String CONTEXT_BINDINGS_TO_WRAP = "_contextBindingsToWrap";

    /**
     * Binding name for map of names and keys of encrypted variables, which should be unwrapped for parent context.
     */
    String CONTEXT_BINDINGS_TO_UNWRAP = "_contextBindingsToUnwrap";

    Object evalScript(String script, ScriptContext scriptContext) throws Exception;
    Object evalScript(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception;
    Object evalScriptWithApi(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception;
}
