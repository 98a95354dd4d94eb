/*
 * Stores each release as one row through CiStorage. The filter columns (parent, title, status,
 * owner, root release, calendar token, dates) come from the same columns() array that insert and
 * update both use, and a tag table is rewritten on each save. Every save issues a new random token
 * and puts it on the release, and update matches only a row still holding the token the release
 * was read with. Items inside a release are found by loading the release named by the Release part
 * of the item id and walking it with CiHelper.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.ReleaseCreationSource;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Releases and templates, each stored whole (phases, tasks, comments, variables, ...) as one row:
 * its JSON beside the columns that searches filter on. The other repositories of its parts change
 * the release and save it here. A release read from here carries a token; saving it fails with
 * ItemConflictException when the stored release was saved since.
 */
@Repository
public class ReleaseRepository {
    /**
     * Ends in a space so a WHERE clause can be appended directly.
     */
    private static final String SELECT = "SELECT CONTENT, TOKEN FROM XLR_RELEASES ";

    private final JdbcTemplate jdbcTemplate;
    private final CiStorage ciStorage;
    /**
     * Empty unless beans of this type exist. In this class they are called only for creations.
     */
    private List<PersistenceInterceptor<Release>> interceptors = Collections.emptyList();

    @Autowired
    public ReleaseRepository(JdbcTemplate jdbcTemplate, CiStorage ciStorage) {
        this.jdbcTemplate = jdbcTemplate;
        this.ciStorage = ciStorage;
    }

    @Autowired(required = false)
    public void setInterceptors(List<PersistenceInterceptor<Release>> interceptors) {
        this.interceptors = interceptors;
    }

    public boolean exists(String id) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_RELEASES WHERE ID = ?", Integer.class, id) > 0;
    }

    public Release findById(String id) {
        return findById(id, null);
    }

    /**
     * The attachments' files are read from where the repository keeps them, so no work directory
     * is needed to hold copies.
     */
    public Release findById(String id, WorkDir workDir) {
        Release release = find(id);
        // Unlike find, a missing release is an error here.
        if (release == null) {
            throw new NotFoundException("Release [%s] not found", id);
        }
        return release;
    }

    /** The stored release of the id, or null when there is none (or no id). */
    public Release find(String id) {
        // A null id returns null without running a query.
        List<Release> found = id == null ? new ArrayList<>() : jdbcTemplate.query(SELECT + "WHERE ID = ?", (rs, i) -> read(rs.getString(1), rs.getString(2)), id);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The item of the given id inside its stored release (a phase, task, comment, ...), with the
     * whole release read around it.
     */
    public <T extends ConfigurationItem> T findItem(String id, Class<T> type) {
        ConfigurationItem item = findItem(id);
        // isInstance is false for null, so a missing item and an item of another type both end in
        // NotFoundException.
        if (type.isInstance(item)) {
            return type.cast(item);
        }
        throw new NotFoundException("%s [%s] not found", type.getSimpleName(), id);
    }

    /** As findItem(id, type), or null when the item is not stored. */
    public ConfigurationItem findItem(String id) {
        Release release = find(releaseIdOf(id));
        return release == null ? null : findItem(release, id);
    }

    /**
     * The id of the release that holds the item of this id, or null when it is not in a release.
     */
    public static String releaseIdOf(String id) {
        // Ids outside releases, such as configuration ids, give null without throwing.
        // "Applications/Folder1/Release2/Phase3" gives "Applications/Folder1/Release2".
        return id == null || !id.contains("/Release") ? null : Ids.releaseIdFrom(id);
    }

    /** The phases, tasks and triggers found are linked to their release and containers, as their getters link them. */
    public static ConfigurationItem findItem(Release release, String id) {
        release.getAllTasks();
        release.getReleaseTriggers();
        // The release itself is matched before the tree is walked. Otherwise the result is the
        // first item with the id in depth-first order, or null.
        return id.equals(release.getId()) ? release : CiHelper.getNestedCis(release).stream().filter(ci -> id.equals(ci.getId())).findFirst().orElse(null);
    }

    /** Completed and aborted releases that ended before the date, those that ended first first. */
    public List<String> findArchivableIds(Date endedBefore, int limit) {
        // Statuses are compared by their names, as columns() stores them; limit caps how many ids
        // come back.
        return jdbcTemplate.queryForList("SELECT ID FROM XLR_RELEASES WHERE STATUS IN (?, ?) AND END_DATE < ? ORDER BY END_DATE LIMIT ?", String.class,
                ReleaseStatus.COMPLETED.name(), ReleaseStatus.ABORTED.name(), endedBefore, limit);
    }

    /** The other releases whose stored content names the id (for example gates that depend on it). */
    public List<String> findIdsReferringTo(String id) {
        // A plain text match on the stored JSON that excludes the release's own row.
        return jdbcTemplate.queryForList("SELECT ID FROM XLR_RELEASES WHERE ID <> ? AND CONTENT LIKE ?", String.class, id, "%" + id + "%");
    }

    public Release findByCalendarToken(String calendarToken) {
        List<Release> found = jdbcTemplate.query(SELECT + "WHERE CALENDAR_TOKEN = ?", (rs, i) -> read(rs.getString(1), rs.getString(2)), calendarToken);
        return found.isEmpty() ? null : found.get(0);
    }

    public Release create(Release release, ReleaseCreationSource source) {
        // An existing id fails with ItemAlreadyExistsException before any files or rows are
        // written.
        if (exists(release.getId())) {
            throw new ItemAlreadyExistsException("Release [%s] already exists", release.getId());
        }
        // Attachment files are handled before the row is written, here and in update.
        AttachmentRepository.storeFiles(release);
        String token = UUID.randomUUID().toString();
        // columns() lists its values in this column order, with ID last.
        jdbcTemplate.update("INSERT INTO XLR_RELEASES (PARENT_ID, TITLE, STATUS, OWNER, ROOT_RELEASE_ID, CALENDAR_TOKEN, START_DATE, END_DATE, TOKEN, CONTENT, ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                columns(release, token));
        saveTags(release);
        ConfigurationRepository.withToken(release, token);
        // Interceptors run after the row, tags and token are in place; update does not call them.
        interceptors.forEach(interceptor -> interceptor.onCreate(release));
        return release;
    }

    public Release update(Release original, Release updated) {
        return update(updated);
    }

    public Release update(Release release) {
        AttachmentRepository.storeFiles(release);
        String expected = release.get$token();
        String token = UUID.randomUUID().toString();
        // The expected token is added twice for "? IS NULL OR TOKEN = ?". It follows ID, which
        // columns() puts last to fill "WHERE ID = ?".
        List<Object> args = new ArrayList<>(Arrays.asList(columns(release, token)));
        args.add(expected);
        args.add(expected);
        int updated = jdbcTemplate.update("UPDATE XLR_RELEASES SET PARENT_ID = ?, TITLE = ?, STATUS = ?, OWNER = ?, ROOT_RELEASE_ID = ?, CALENDAR_TOKEN = ?, START_DATE = ?, END_DATE = ?, TOKEN = ?, CONTENT = ? WHERE ID = ? AND (? IS NULL OR TOKEN = ?)",
                args.toArray());
        // On zero rows, an existing row means its token changed since this release was read (read
        // with t1, another save wrote t2); a missing row means it was deleted. A release with no
        // token always overwrites.
        if (updated == 0) {
            if (exists(release.getId())) {
                throw new ItemConflictException("Release [%s] was changed by someone else; reload it and try again", release.getId());
            }
            throw new NotFoundException("Release [%s] not found", release.getId());
        }
        // Tags and the new token are written only after a successful row update.
        saveTags(release);
        ConfigurationRepository.withToken(release, token);
        return release;
    }

    public void delete(String id) {
        if (jdbcTemplate.update("DELETE FROM XLR_RELEASES WHERE ID = ?", id) == 0) {
            throw new NotFoundException("Release [%s] not found", id);
        }
        // The row goes first; files are removed only when a row was deleted.
        AttachmentRepository.deleteFiles(id);
    }

    public ReleaseStatus getStatus(String id) {
        // Parses the stored status name. column throws NotFoundException when the id is unknown.
        return ReleaseStatus.valueOf(column("STATUS", id));
    }

    public boolean isTemplate(String id) {
        return getStatus(id) == ReleaseStatus.TEMPLATE;
    }

    public String getTitle(String id) {
        return column("TITLE", id);
    }

    public Set<String> getAllTags(int limitNumber) {
        // The set keeps the alphabetical order of the query.
        return new LinkedHashSet<>(jdbcTemplate.queryForList("SELECT DISTINCT TAG FROM XLR_RELEASE_TAGS ORDER BY TAG LIMIT ?", String.class, limitNumber));
    }

    /**
     * Releases matching every given criterion, ordered by title, one page of them. Under a parent,
     * the releases of the folders down to the page's depth below it are included.
     */
    public List<Release> search(ReleaseSearchByParams params) {
        StringBuilder sql = new StringBuilder(SELECT + "WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        if (params.getParentId() != null) {
            // Counts the slashes in PARENT_ID to bound the folder depth. Parent
            // "Applications/Folder1" has 1 slash, so depth 1 gives the limit 1 + 1 = 2. Deeper
            // parents have at least 2 slashes, so only PARENT_ID equal to the parent passes. Depth
            // 2 gives 3, which adds the releases one folder below it.
            sql.append(" AND (PARENT_ID = ? OR (PARENT_ID LIKE ? AND LENGTH(PARENT_ID) - LENGTH(REPLACE(PARENT_ID, '/', '')) < ?))");
            args.add(params.getParentId());
            args.add(params.getParentId() + "/%");
            // A depth of 0 or less counts as 1.
            args.add(params.getParentId().split("/").length - 1 + Math.max(params.getPage().depth(), 1));
        }
        if (params.getStatuses() != null) {
            // One placeholder per status, each bound by its name.
            sql.append(" AND STATUS IN (").append(String.join(", ", Collections.nCopies(params.getStatuses().length, "?"))).append(")");
            Arrays.stream(params.getStatuses()).forEach(status -> args.add(status.name()));
        }
        if (params.getTitle() != null) {
            // A partial title matches case-insensitively anywhere in the title; otherwise the
            // title must be equal.
            sql.append(params.isPartialTitle() ? " AND LOWER(TITLE) LIKE ?" : " AND TITLE = ?");
            args.add(params.isPartialTitle() ? "%" + params.getTitle().toLowerCase() + "%" : params.getTitle());
        }
        if (params.getRootReleaseId() != null) {
            sql.append(" AND ROOT_RELEASE_ID = ?");
            args.add(params.getRootReleaseId());
        }
        // ID breaks title ties, so successive pages neither overlap nor skip rows.
        sql.append(" ORDER BY TITLE, ID LIMIT ? OFFSET ?");
        args.add(params.getPage().resultsPerPage());
        args.add(params.getPage().offset());
        return jdbcTemplate.query(sql.toString(), (rs, i) -> read(rs.getString(1), rs.getString(2)), args.toArray());
    }

    private Release read(String json, String token) {
        // Attachments are resolved against AttachmentRepository.ROOT, then the stored token is put
        // on the release for a later update.
        Release release = ciStorage.fromJson(json);
        AttachmentRepository.resolveFiles(release, AttachmentRepository.ROOT);
        return ConfigurationRepository.withToken(release, token);
    }

    private String column(String column, String id) {
        // The column name goes into the SQL text; it is only ever one of the fixed names passed by
        // this class.
        List<String> values = jdbcTemplate.queryForList("SELECT " + column + " FROM XLR_RELEASES WHERE ID = ?", String.class, id);
        if (values.isEmpty()) {
            throw new NotFoundException("Release [%s] not found", id);
        }
        return values.get(0);
    }

    private Object[] columns(Release release, String token) {
        // The order matches the INSERT list and the SET list of update followed by its WHERE ID;
        // change all three together.
        return new Object[]{Ids.getParentId(release.getId()), release.getTitle(), release.getStatus().name(), release.getOwner(),
                release.getRootReleaseId(), release.getCalendarLinkToken(), release.getStartDate(), release.getEndDate(), token,
                ciStorage.toJson(release), release.getId()};
    }

    private void saveTags(Release release) {
        // Tags are replaced, not merged: all rows of the release are deleted, then each distinct
        // tag is inserted once. Null tags leave no rows.
        jdbcTemplate.update("DELETE FROM XLR_RELEASE_TAGS WHERE RELEASE_ID = ?", release.getId());
        if (release.getTags() != null) {
            for (String tag : new LinkedHashSet<>(release.getTags())) {
                jdbcTemplate.update("INSERT INTO XLR_RELEASE_TAGS (RELEASE_ID, TAG) VALUES (?, ?)", release.getId(), tag);
            }
        }
    }
}
