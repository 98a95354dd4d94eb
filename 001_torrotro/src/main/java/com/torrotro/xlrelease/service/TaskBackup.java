/*
 * Inserts one row per task into XLR_TASK_BACKUPS through the primary JdbcTemplate, holding the
 * task id, a timestamp and the JSON form that CiStorage gives.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.CiStorage;

import java.sql.Timestamp;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/** Keeps a copy of each task, as it is when it starts to run, beside the live data. */
@Component
public class TaskBackup {
    private final JdbcTemplate jdbcTemplate;
    private final CiStorage ciStorage;

    @Autowired
    public TaskBackup(JdbcTemplate jdbcTemplate, CiStorage ciStorage) {
        this.jdbcTemplate = jdbcTemplate;
        this.ciStorage = ciStorage;
    }

    public void backupTasks(Collection<Task> tasks) {
        // One timestamp for the whole call, so the tasks backed up together share a BACKUP_DATE;
        // an empty collection inserts nothing.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        tasks.forEach(task -> jdbcTemplate.update("INSERT INTO XLR_TASK_BACKUPS (TASK_ID, BACKUP_DATE, CONTENT) VALUES (?, ?, ?)",
                task.getId(), now, ciStorage.toJson(task)));
    }
}
