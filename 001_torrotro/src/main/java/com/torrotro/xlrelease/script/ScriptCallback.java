/*
 * Runnable callback that also holds an execution log string, set and read through its accessors.
 */
package com.torrotro.xlrelease.script;

public abstract class ScriptCallback implements Runnable {
    private String executionLog;

    public void setExecutionLog(String executionLog) {
        this.executionLog = executionLog;
    }

    public String getExecutionLog() {
        return executionLog;
    }
}
