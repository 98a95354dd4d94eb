/*
 * Moves ended releases out of the live repository into the archive tables, and serves read-only
 * lookups from what was stored there. onApplicationEvent starts a single scheduler whose trigger
 * calls archiveReleases, which walks candidate ids and hands each one to archiveRelease. That
 * method writes the JSON and the report rows through insert and moves the attachment folder. It
 * then rewrites gates in other releases and deletes the live copy. exists, getRelease, item and
 * their callers all read back the stored JSON, so they return what insert wrote at archiving time.
 * The only mutable field is scheduler, which the synchronized listener guards.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.config.ArchivingSettingsManager;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.reports.Duration;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.CiStorage;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.repository.ReleaseRepository.findItem;
import static com.torrotro.xlrelease.repository.ReleaseRepository.releaseIdOf;

/**
 * The archive database: completed and aborted releases are moved there once they ended longer ago
 * than the archiving settings' release age (in hours), by a job on the settings' cron schedule. An
 * archived release is kept whole (with its effective teams, archived set) beside rows of its phases
 * and tasks for the reports; its attachments' content moves to archive/attachments. Gates that
 * depend on it keep its id and count it as done. The reports computed before are dropped.
 */
@Service
public class ArchivingService implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(ArchivingService.class);
    /**
     * Relative path, so java.io.File resolves it against the process working directory;
     * archiveRelease moves folders in here and getRelease resolves attachment files against it.
     */
    private static final File ATTACHMENTS = new File("archive", "attachments");

    private final JdbcTemplate jdbcTemplate;
    private final ReleaseRepository releaseRepository;
    private final CiStorage ciStorage;
    private final TeamRepository teamRepository;
    private final SecuredCis securedCis;
    private final ArchivingSettingsManager settings;
    private final ReportServiceCache reportServiceCache;
    /**
     * Null until the first context refresh sets it once; a later refresh sees it set and does not
     * start a second scheduler.
     */
    private ThreadPoolTaskScheduler scheduler;

    @Autowired
    public ArchivingService(@Qualifier("reportingJdbcTemplate") JdbcTemplate jdbcTemplate, ReleaseRepository releaseRepository, CiStorage ciStorage,
                            TeamRepository teamRepository, SecuredCis securedCis, ArchivingSettingsManager settings,
                            ReportServiceCache reportServiceCache) {
        this.jdbcTemplate = jdbcTemplate;
        this.releaseRepository = releaseRepository;
        this.ciStorage = ciStorage;
        this.teamRepository = teamRepository;
        this.securedCis = securedCis;
        this.settings = settings;
        this.reportServiceCache = reportServiceCache;
    }

    /**
     * Schedules the archiving job, on its own thread, once the server is up; each next run follows
     * the cron schedule stored at that time.
     */
    @Override
    public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
        // Spring can publish ContextRefreshedEvent more than once, and synchronized plus this
        // check keeps a single scheduler and job.
        if (scheduler != null) {
            return;
        }
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("archiving-");
        // Daemon threads, so the archiving pool never keeps the JVM from exiting.
        scheduler.setDaemon(true);
        scheduler.initialize();
        // The trigger reads the cron expression each time it computes the next run, so a changed
        // schedule applies from the following run without a restart. The first run is the cron's
        // next match after now, and each later one is the next match after the previous run
        // finished.
        scheduler.execute(() -> scheduler.schedule(this::archiveReleases, context -> new CronSequenceGenerator(settings.getArchivingJobCronSchedule())
                .next(context.lastCompletionTime() == null ? new Date() : context.lastCompletionTime())));
    }

    /**
     * One run: archives up to a search page of releases, for at most the settings' seconds per run.
     */
    public void archiveReleases() {
        if (!settings.getEnabled()) {
            return;
        }
        // Example: maxSecondsPerRun 120 gives a deadline 120000 ms from now. It is only checked
        // before each release, so one archiving plus its sleep can run past it.
        long stopAt = System.currentTimeMillis() + settings.getMaxSecondsPerRun() * 1000L;
        // Example: an age of 720 puts endedBefore 720 hours before now; only the ids the
        // repository returns for that cutoff and page size are tried in this run.
        Date endedBefore = new DateTime().minusHours(settings.getReleaseAgeToDeleteFromJcr()).toDate();
        for (String releaseId : releaseRepository.findArchivableIds(endedBefore, settings.getSearchPageSize())) {
            if (System.currentTimeMillis() > stopAt) {
                return;
            }
            try {
                archiveRelease(releaseId);
                // The pause follows only a successful archive; a failing release throws before it,
                // and the next id starts at once.
                Thread.sleep(settings.getSleepSecondsBetweenReleases() * 1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the scheduler thread and ends the run instead of
                // sleeping again.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException e) {
                // One bad release is logged and skipped so the rest of the page still gets
                // archived; it stays in the live repository because deletion comes later in
                // archiveRelease.
                logger.warn("Could not archive release {}", releaseId, e);
            }
        }
    }

    private void archiveRelease(String releaseId) {
        logger.info("Archiving release {}", releaseId);
        Release release = releaseRepository.findById(releaseId);
        // Teams are set before insert so the stored JSON carries the effective teams;
        // deleteTeamsFromPlatform removes them from the live side further down.
        release.setTeams(teamRepository.getTeams(securedCis.getEffectiveSecuredCi(releaseId)));
        release.setArchived(true);
        try {
            insert(release);
            File attachments = new File(AttachmentRepository.ROOT, releaseId);
            if (attachments.exists()) {
                File target = new File(ATTACHMENTS, releaseId);
                // Creates archive/attachments the first time. Files.move without options throws if
                // the target folder already exists, which lands in the catch below.
                target.getParentFile().mkdirs();
                Files.move(attachments.toPath(), target.toPath());
            }
        } catch (RuntimeException | IOException e) {
            // Removes the main row so exists and getRelease stop seeing a half-archived release.
            // Nothing live has changed yet, because gates, the release and its teams are only
            // touched after this block succeeds.
            jdbcTemplate.update("DELETE FROM XLR_ARCHIVED_RELEASES WHERE ID = ?", releaseId);
            throw new IllegalStateException("Could not archive release " + releaseId, e);
        }
        // Runs only once the archive copy is complete. The live release is deleted after the gates
        // are rewritten, and the report cache is cleared last so reports recompute from the new
        // state.
        archiveAllIncomingDependencies(releaseId);
        releaseRepository.delete(releaseId);
        teamRepository.deleteTeamsFromPlatform(releaseId);
        reportServiceCache.clearCache();
    }

    private void insert(Release release) {
        jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASES (ID, TITLE, OWNER, STATUS, START_DATE, END_DATE, DURATION, ORIGIN_TEMPLATE_ID, CONTENT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                release.getId(), release.getTitle(), release.getOwner(), release.getStatus().name(), release.getStartDate(), release.getEndDate(),
                duration(release), release.getOriginTemplateId(), ciStorage.toJson(release));
        // Copying into a LinkedHashSet drops duplicate tags, which would otherwise insert the same
        // release and tag pair twice, and keeps their order; null tags mean no tag rows.
        for (String tag : release.getTags() == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(release.getTags())) {
            jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASE_TAGS (RELEASE_ID, TAG) VALUES (?, ?)", release.getId(), tag);
        }
        for (Phase phase : release.getPhases()) {
            jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_PHASES (ID, RELEASE_ID, TITLE, STATUS, START_DATE, END_DATE, DURATION) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    phase.getId(), release.getId(), phase.getTitle(), phase.getStatus().name(), phase.getStartDate(), phase.getEndDate(), duration(phase));
        }
        for (Task task : release.getAllTasks()) {
            // Task groups get no row of their own; only the other tasks from getAllTasks are
            // written for the reports.
            if (!task.isTaskGroup()) {
                jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_TASKS (ID, RELEASE_ID, TITLE, TYPE, OWNER, STATUS, AUTOMATED, START_DATE, END_DATE, DURATION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        task.getId(), release.getId(), task.getTitle(), task.getType().toString(), task.getOwner(), task.getStatus().name(),
                        task.isAutomated(), task.getStartDate(), task.getEndDate(), duration(task));
            }
        }
    }

    /**
     * Null when either date is missing, so an item never started or not yet ended stores a NULL
     * DURATION instead of failing; otherwise Duration computes it from the two dates.
     */
    private static Long duration(PlanItem item) {
        return item.getStartDate() == null || item.getEndDate() == null ? null
                : new Duration(new DateTime(item.getStartDate()), new DateTime(item.getEndDate())).compute();
    }

    /**
     * The gates of other releases that depend on the release or on an item in it keep the target's
     * id and count it as done.
     */
    public void archiveAllIncomingDependencies(String releaseId) {
        for (String id : releaseRepository.findIdsReferringTo(releaseId)) {
            Release release = releaseRepository.findById(id);
            boolean changed = false;
            for (GateTask gate : release.getAllGates()) {
                for (Dependency dependency : gate.getDependencies()) {
                    // Only dependencies with a resolved target whose id maps, through releaseIdOf,
                    // to this release match, so gates on items inside the release are rewritten
                    // too.
                    if (dependency.hasResolvedTarget() && releaseId.equals(releaseIdOf(dependency.getTarget().getId()))) {
                        // The id is copied before the target is cleared; the reverse order would
                        // lose it.
                        dependency.setTargetId(dependency.getTarget().getId());
                        dependency.setTarget(null);
                        dependency.setArchived(true);
                        changed = true;
                    }
                }
            }
            // Releases with no matching gate are not written back.
            if (changed) {
                releaseRepository.update(release);
            }
        }
    }

    /** The archived release, or an item in one (a phase, task, attachment, ...). */
    public boolean exists(String id) {
        String releaseId = releaseIdOf(id);
        // The count runs first, so an id whose release is not archived returns false instead of
        // reaching getRelease, which throws NotFoundException on a missing row. A null release id
        // is false as well.
        if (releaseId == null || jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_ARCHIVED_RELEASES WHERE ID = ?", Integer.class, releaseId) == 0) {
            return false;
        }
        // A bare release id is answered by the row alone; any other id needs the JSON loaded and
        // searched with findItem.
        return releaseId.equals(id) || findItem(getRelease(releaseId), id) != null;
    }

    /** An archived release of this name (the last part of its id) in any folder. */
    public boolean existsByName(String name) {
        // Example: name Release1001 matches an id equal to it, or one ending in /Release1001 such
        // as Applications/Folder1/Release1001.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_ARCHIVED_RELEASES WHERE ID = ? OR ID LIKE ?", Integer.class, name, "%/" + name) > 0;
    }

    public void checkNotArchived(String ciId) {
        String releaseId = releaseIdOf(ciId);
        // Ids without a release part pass. Otherwise the check fails with the release id in the
        // message when that release is in the archive.
        Checks.checkArgument(releaseId == null || !exists(releaseId), "Release [%s] is archived and cannot be changed", releaseId);
    }

    public Release getRelease(String releaseId) {
        // queryForList rather than queryForObject, so a missing row yields an empty list and the
        // NotFoundException below, not Spring's EmptyResultDataAccessException.
        List<String> found = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_ARCHIVED_RELEASES WHERE ID = ?", String.class, releaseId);
        if (found.isEmpty()) {
            throw new NotFoundException("Release [%s] not found in the archive", releaseId);
        }
        Release release = ciStorage.fromJson(found.get(0));
        // Attachments are resolved against the archive folder, where archiveRelease moved their
        // content.
        AttachmentRepository.resolveFiles(release, ATTACHMENTS);
        return release;
    }

    public String getReleaseTitle(String releaseId) {
        // Spring's queryForObject throws EmptyResultDataAccessException when the release is not
        // archived.
        return jdbcTemplate.queryForObject("SELECT TITLE FROM XLR_ARCHIVED_RELEASES WHERE ID = ?", String.class, releaseId);
    }

    public Task getTask(String taskId) {
        // Throws ClassCastException when the id names an item that is not a Task; getAttachment
        // does the same for items that are not attachments.
        return (Task) item(taskId);
    }

    public boolean attachmentExists(String attachmentId) {
        return exists(attachmentId);
    }

    public Attachment getAttachment(String attachmentId) {
        return (Attachment) item(attachmentId);
    }

    private Object item(String id) {
        // Loads the whole release JSON on every lookup; an id of an archived release that names no
        // item in it throws NotFoundException.
        Object item = findItem(getRelease(releaseIdOf(id)), id);
        if (item == null) {
            throw new NotFoundException("[%s] not found in the archive", id);
        }
        return item;
    }

    public Set<String> getAllTags(int limitNumber) {
        // DISTINCT and ORDER BY give each tag once, in the database's sort order, which the
        // LinkedHashSet keeps; limitNumber caps how many are returned.
        return new LinkedHashSet<>(jdbcTemplate.queryForList("SELECT DISTINCT TAG FROM XLR_ARCHIVED_RELEASE_TAGS ORDER BY TAG LIMIT ?", String.class, limitNumber));
    }
}
