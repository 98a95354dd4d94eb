/*
 * Tracks each script execution by id through REGISTERED, STARTED and DONE so that it can be
 * aborted from another thread. Callers must register, start, end and unregister in that order;
 * checkState throws IllegalStateException on a step out of order, a duplicate register or an
 * unknown id. tryAborting may come at any time: before start it makes start throw, while started
 * it interrupts the running thread, after end it only sets a flag. Every method synchronizes on
 * this object, which also guards the unsynchronized State objects.
 */
package com.torrotro.xlrelease.script;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.xlrelease.script.ScriptLifeCycle.ScriptState.DONE;
import static com.torrotro.xlrelease.script.ScriptLifeCycle.ScriptState.REGISTERED;
import static com.torrotro.xlrelease.script.ScriptLifeCycle.ScriptState.STARTED;

@Component
public class ScriptLifeCycle {

    private Map<String, State> executionStates = Maps.newHashMap();

    /**
     * An unknown id is ignored, so aborting an execution that was already unregistered does
     * nothing.
     */
    public synchronized void tryAborting(String executionId) {
        if (executionStates.containsKey(executionId)) {
            executionStates.get(executionId).tryInterrupting();
        }
    }

    public synchronized void register(String executionId) {
        checkState(!executionStates.containsKey(executionId), "Expected executionId: '" + executionId + "' to be unregistered");
        executionStates.put(executionId, new State());
    }

    public synchronized void start(String executionId) throws InterruptedException {
        checkState(executionStates.containsKey(executionId), "Expected executionId: '" + executionId + "' to be registered");
        executionStates.get(executionId).begin(executionId);
    }

    public synchronized void end(String executionId) {
        checkState(executionStates.containsKey(executionId), "Expected executionId: '" + executionId + "' to be registered");
        executionStates.get(executionId).end(executionId);
    }

    public synchronized void unregister(String executionId) {
        checkState(executionStates.containsKey(executionId), "Expected executionId: '" + executionId + "' to be registered");
        final ScriptState scriptState = executionStates.get(executionId).scriptState;
        // An execution that was started but never ended cannot be unregistered.
        checkState(scriptState == ScriptState.REGISTERED || scriptState == ScriptState.DONE, "Expected executionId: '" + executionId + "' to be registered or done");
        executionStates.remove(executionId);
    }

    enum ScriptState {
        REGISTERED, STARTED, DONE
    }

    static class State {
        private ScriptState scriptState = ScriptState.REGISTERED;
        private boolean interruptionRequested = false;
        private Thread thread = null;

        public void tryInterrupting() {
            interruptionRequested = true;
            if (scriptState == STARTED) {
                // The thread was recorded in begin, so it is non-null whenever the state is
                // STARTED.
                thread.interrupt();
            }
        }

        public void begin(String executionId) throws InterruptedException {
            checkState(scriptState == REGISTERED, "Expected executionId: '" + executionId + "' to be registered");
            if (interruptionRequested) {
                //reset flag
                interruptionRequested = false;
                // The state stays REGISTERED after this throw, so the aborted execution can still
                // be unregistered.
                throw new InterruptedException();
            }
            scriptState = STARTED;
            // Recorded so that a later tryInterrupting from another thread can interrupt the
            // thread running the script.
            thread = Thread.currentThread();
        }

        public void end(String executionId) {
            checkState(scriptState == STARTED, "Expected executionId: '" + executionId + "' to be started");
            scriptState = DONE;
            //reset interrupted status so other scripts can continue
            Thread.interrupted();
        }
    }
}
