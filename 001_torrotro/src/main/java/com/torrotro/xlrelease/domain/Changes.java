/*
 * Collects the effects of one domain change without storing them. Items, comments, attachments,
 * backups, post-start actions and operations go into separate insertion-ordered collections, and
 * the getters return those live collections. addAll merges another batch into this one. The sets
 * drop items that are equal to ones already held, while the lists and multimaps keep duplicates.
 * executeTask and executePrecondition are package-private. Each records the task for backup and
 * queues the matching action, in one step.
 */
package com.torrotro.xlrelease.domain;

import com.google.common.base.Strings;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.service.ExecutePreconditionAction;
import com.torrotro.xlrelease.service.ExecuteTaskAction;
import com.torrotro.xlrelease.service.PostStartAction;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a change of the domain leaves to be stored and done: the items it updated, the comments and
 * attachments to add to tasks, the tasks to back up, the actions to run once it is stored and the
 * operations to offer to the interceptors before and to publish after.
 */
public class Changes {

    /**
     * A LinkedHashSet, so each equal item is stored once and in the order it was first updated.
     */
    private final Set<ConfigurationItem> updatedItems = new LinkedHashSet<>();
    /**
     * LinkedListMultimap keeps the order of all puts across tasks, and several comments per task.
     */
    private final ListMultimap<Task, String> commentsByTask = LinkedListMultimap.create();
    private final ListMultimap<Task, Attachment> attachmentsByTask = LinkedListMultimap.create();
    private final List<PostStartAction> postStartActions = new ArrayList<>();
    private final Set<Task> tasksToBackup = new LinkedHashSet<>();
    private final List<XLReleaseOperation> operations = new ArrayList<>();

    public void update(ConfigurationItem item) {
        updatedItems.add(item);
    }

    public void updateAll(Collection<? extends ConfigurationItem> items) {
        updatedItems.addAll(items);
    }

    /** Forgets the updated item with the given id. */
    public void remove(String id) {
        // A null id matches nothing, so nothing is removed.
        updatedItems.removeIf(item -> id != null && id.equals(item.getId()));
    }

    public void addAll(Changes other) {
        updatedItems.addAll(other.updatedItems);
        commentsByTask.putAll(other.commentsByTask);
        attachmentsByTask.putAll(other.attachmentsByTask);
        postStartActions.addAll(other.postStartActions);
        tasksToBackup.addAll(other.tasksToBackup);
        operations.addAll(other.operations);
    }

    /** An empty comment adds nothing. */
    public void addComment(Task task, String comment) {
        if (!Strings.isNullOrEmpty(comment)) {
            commentsByTask.put(task, comment);
        }
    }

    public void addAttachment(Task task, byte[] content, String fileName, String contentType) {
        // Wraps the bytes in an in-memory stream under the given file name. The release of the new
        // Attachment is left unset.
        attachmentsByTask.put(task, new Attachment(new StreamWrappingOverthereFile(fileName, new ByteArrayInputStream(content)), contentType));
    }

    public void addOperation(XLReleaseOperation operation) {
        operations.add(operation);
    }

    /**
     * Both effects come together, so every queued execute action has its task in the backup set.
     */
    void executeTask(Task task) {
        tasksToBackup.add(task);
        postStartActions.add(new ExecuteTaskAction(task));
    }

    void executePrecondition(Task task) {
        tasksToBackup.add(task);
        postStartActions.add(new ExecutePreconditionAction(task));
    }

    /**
     * Returns the live set, so changes made through it change this batch.
     */
    public Set<ConfigurationItem> getUpdatedItems() {
        return updatedItems;
    }

    public ListMultimap<Task, String> getCommentsByTask() {
        return commentsByTask;
    }

    public ListMultimap<Task, Attachment> getAttachmentsByTask() {
        return attachmentsByTask;
    }

    public List<PostStartAction> getPostStartActions() {
        return postStartActions;
    }

    public Set<Task> getTasksToBackup() {
        return tasksToBackup;
    }

    public List<XLReleaseOperation> getOperations() {
        return operations;
    }
}
