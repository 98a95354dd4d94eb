/*
 * A single generic builder for many task kinds. Each factory method fixes the type parameter T to
 * the kind it creates, so build returns that kind without a cast. Setters specific to one kind
 * cast the held task when they are called, not when it is built. A setter for the wrong kind
 * therefore fails at that call. newCustomScript is the exception: it returns a
 * CustomScriptTaskBuilder instead.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Builds tasks of each kind; a setter that belongs to another kind fails with a ClassCastException. */
public class TaskBuilder<T extends Task> {

    /**
     * The task is created once by a factory method. All setters change it in place, and build
     * returns it.
     */
    private final T task;

    private TaskBuilder(T task) {
        this.task = task;
    }

    /**
     * This is a plain Task. Every kind-specific setter in this class fails on it, because a Task
     * made this way is none of the subclasses they cast to.
     */
    public static TaskBuilder<Task> newTask() {
        return new TaskBuilder<>(new Task());
    }

    public static TaskBuilder<ScriptTask> newScriptTask() {
        return new TaskBuilder<>(new ScriptTask());
    }

    public static TaskBuilder<GateTask> newGateTask() {
        return new TaskBuilder<>(new GateTask());
    }

    public static TaskBuilder<NotificationTask> newNotificationTask() {
        return new TaskBuilder<>(new NotificationTask());
    }

    public static TaskBuilder<CreateReleaseTask> newCreateReleaseTask() {
        return new TaskBuilder<>(new CreateReleaseTask());
    }

    public static TaskBuilder<ParallelGroup> newParallelGroup() {
        return new TaskBuilder<>(new ParallelGroup());
    }

    public static TaskBuilder<SequentialGroup> newSequentialGroup() {
        return new TaskBuilder<>(new SequentialGroup());
    }

    /**
     * This factory gives a different builder type, so the methods of this class are not available
     * on its result.
     */
    public static CustomScriptTaskBuilder newCustomScript(String pythonScriptType) {
        return new CustomScriptTaskBuilder(pythonScriptType);
    }

    /**
     * This works only on ScriptTask or a subclass of it. For example, newTask().withScript("x")
     * throws a ClassCastException.
     */
    public TaskBuilder<T> withScript(String script) {
        ((ScriptTask) task).setScript(script);
        return this;
    }

    /**
     * This and the next two setters work only on a NotificationTask. The address list is stored as
     * given.
     */
    public TaskBuilder<T> withAddresses(List<String> addresses) {
        ((NotificationTask) task).setAddresses(addresses);
        return this;
    }

    public TaskBuilder<T> withSubject(String subject) {
        ((NotificationTask) task).setSubject(subject);
        return this;
    }

    public TaskBuilder<T> withBody(String body) {
        ((NotificationTask) task).setBody(body);
        return this;
    }

    /**
     * This and the setters below it work only on a CreateReleaseTask.
     */
    public TaskBuilder<T> withNewReleaseTitle(String newReleaseTitle) {
        ((CreateReleaseTask) task).setNewReleaseTitle(newReleaseTitle);
        return this;
    }

    public TaskBuilder<T> withTemplateId(String templateId) {
        ((CreateReleaseTask) task).setTemplateId(templateId);
        return this;
    }

    /**
     * null becomes a new empty list. Any other list is stored as given, so later changes to the
     * caller's list reach the task.
     */
    public TaskBuilder<T> withVariables(List<Variable> variables) {
        ((CreateReleaseTask) task).setTemplateVariables(variables == null ? new ArrayList<>() : variables);
        return this;
    }

    public TaskBuilder<T> withCreatedReleaseId(String createdReleaseId) {
        ((CreateReleaseTask) task).setCreatedReleaseId(createdReleaseId);
        return this;
    }

    public TaskBuilder<T> withStartRelease(boolean startRelease) {
        ((CreateReleaseTask) task).setStartRelease(startRelease);
        return this;
    }

    /**
     * null becomes an empty list. Otherwise the tags are copied into a new ArrayList, which keeps
     * their iteration order and duplicates and cuts the task off from later changes to the
     * caller's collection.
     */
    public TaskBuilder<T> withReleaseTags(Collection<String> releaseTags) {
        ((CreateReleaseTask) task).setReleaseTags(releaseTags == null ? new ArrayList<>() : new ArrayList<>(releaseTags));
        return this;
    }

    /**
     * Calling build again returns the same task. Setters called after build keep changing it.
     */
    public T build() {
        return task;
    }
}
