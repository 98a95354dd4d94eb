/*
 * Tasks have no storage of their own. Reads find the task inside its release through
 * ReleaseRepository, and every write saves the task's whole release. The write methods do not
 * change anything themselves, so the caller must already have made the change on that release's
 * objects. findTasksForPolling reads the status of many tasks and caches each release in a map so
 * that it is loaded once.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.repository.query.TaskBasicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Tasks, stored with their release: the caller changes the task within its release and the release
 * is saved whole.
 */
@Repository
public class TaskRepository {
    private final ReleaseRepository releaseRepository;

    @Autowired
    public TaskRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    @SuppressWarnings("unchecked")
    public <T extends Task> T findById(String taskId) {
        // The unchecked cast lets the caller choose the subtype. A wrong choice fails with
        // ClassCastException where the caller assigns the result.
        return (T) releaseRepository.findItem(taskId, Task.class);
    }

    public boolean exists(String taskId) {
        // Gives false when nothing is stored at the id, since instanceof is false on null, and
        // also when the item there is not a Task.
        return releaseRepository.findItem(taskId) instanceof Task;
    }

    public String getTitle(String taskId) {
        return findById(taskId).getTitle();
    }

    /**
     * The status of each task that is still stored; each release is read once.
     */
    public List<TaskBasicData> findTasksForPolling(List<String> taskIds) {
        Map<String, Release> releases = new HashMap<>();
        List<TaskBasicData> found = new ArrayList<>();
        for (String taskId : taskIds) {
            String releaseId = ReleaseRepository.releaseIdOf(taskId);
            // The check uses containsKey rather than get, so a release that was not found is
            // cached as null and is not read again.
            if (!releases.containsKey(releaseId)) {
                releases.put(releaseId, releaseRepository.find(releaseId));
            }
            Release release = releases.get(releaseId);
            // A missing release or a missing item skips that id, so the result can be shorter than
            // taskIds. For example, three ids of which one was deleted give two entries.
            Object item = release == null ? null : ReleaseRepository.findItem(release, taskId);
            if (item instanceof Task) {
                Task task = (Task) item;
                // Only custom script tasks carry a status line; for any other task it is null.
                found.add(new TaskBasicData(taskId, task.getStatus(), task instanceof CustomScriptTask ? ((CustomScriptTask) task).getStatusLine() : null));
            }
        }
        return found;
    }

    public Task create(Task task) {
        releaseRepository.update(task.getRelease());
        return task;
    }

    public Task update(Task task) {
        releaseRepository.update(task.getRelease());
        return task;
    }

    /**
     * Only the release is saved; the task argument is not read.
     */
    public void updateTaskAndReleaseFlagStatus(Task task, Release release) {
        releaseRepository.update(release);
    }

    /**
     * Only movedTask's release is saved. taskToMove and both containers are not read, so the move
     * must already be done on that release.
     */
    public Task moveTask(Task taskToMove, Task movedTask, TaskContainer originContainer, TaskContainer targetContainer) {
        releaseRepository.update(movedTask.getRelease());
        return movedTask;
    }

    public void delete(Task task) {
        // Nothing is removed here. The release is saved as it stands, so the caller takes the task
        // out of it first.
        releaseRepository.update(task.getRelease());
    }
}
