/*
 * Lists releases and templates for the search APIs and returns ids by status. find asks the
 * repository for every match of folder, depth, states and title in one unbounded page, then drops
 * those the caller lacks the permission for. search and searchTemplates filter further in memory
 * and may sort. pageOf then cuts out the page and decorates only those releases. Because paging
 * comes after the permission filter, page sizes stay correct for each user. The id lookups skip
 * both permission checks and decoration.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.v1.forms.ReleaseOrderMode;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.TemplateFilters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator.EFFECTIVE_SECURITY;
import static com.torrotro.xlrelease.api.internal.ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;
import static java.util.Arrays.asList;

/**
 * Searches the stored releases and templates that the caller may view: the matches of the title
 * and states are read, the other filters kept, the results ordered and one page of them returned.
 */
@Service
public class DefaultReleaseSearchService implements ReleaseSearchService {
    private final ReleaseRepository releaseRepository;
    private final JdbcTemplate jdbcTemplate;
    private final PermissionChecker permissions;
    private final InternalMetadataDecoratorService decoratorService;

    @Autowired
    public DefaultReleaseSearchService(ReleaseRepository releaseRepository, JdbcTemplate jdbcTemplate, PermissionChecker permissions,
                                       InternalMetadataDecoratorService decoratorService) {
        this.releaseRepository = releaseRepository;
        this.jdbcTemplate = jdbcTemplate;
        this.permissions = permissions;
        this.decoratorService = decoratorService;
    }

    @Override
    public ReleaseSearchResult search(ReleasesFilters releasesFilters, long page, long numberByPage, int depth, boolean returnTotalCount) {
        // Wraps the page arguments into a Page and searches every folder.
        return search(null, releasesFilters, new Page(page, numberByPage, depth));
    }

    /** The releases in the folder and its subfolders down to the page's depth (all when no folder). */
    public ReleaseSearchResult search(String folderId, ReleasesFilters filters, Page page) {
        // Null filters mean the defaults of a new ReleasesFilters. States and title go to the
        // repository; tags, onlyMine against the authenticated user name, and the flag filter are
        // checked here on the loaded releases.
        ReleasesFilters by = filters != null ? filters : new ReleasesFilters();
        Stream<Release> found = find(folderId, statuses(by), by.getTitle(), page.depth(), VIEW_RELEASE).stream()
                .filter(release -> hasTags(release, by.getTags()))
                .filter(release -> !by.isOnlyMine() || release.hasOwner(Permissions.getAuthenticatedUserName()))
                .filter(release -> !by.isOnlyFlagged() || release.getRealFlagStatus() != FlagStatus.OK);
        // Title order, or no order, keeps the order the repository returned; only the other modes
        // sort in memory.
        if (by.getOrderBy() != null && by.getOrderBy() != ReleaseOrderMode.title) {
            found = found.sorted(order(by.getOrderBy()));
        }
        return pageOf(found, page);
    }

    @Override
    public ReleaseSearchResult searchTemplates(TemplateFilters templateFilters, long page, long numberByPage, int depth) {
        return searchTemplates(null, templateFilters, new Page(page, numberByPage, depth));
    }

    public ReleaseSearchResult searchTemplates(String folderId, TemplateFilters filters, Page page) {
        TemplateFilters by = filters != null ? filters : new TemplateFilters();
        // Templates are filtered by title and tags only, under VIEW_TEMPLATE instead of
        // VIEW_RELEASE.
        return pageOf(find(folderId, new ReleaseStatus[]{ReleaseStatus.TEMPLATE}, by.getTitle(), page.depth(), VIEW_TEMPLATE).stream()
                .filter(template -> hasTags(template, by.getTags())), page);
    }

    @Override
    public List<Release> searchReleasesByTitle(String title, long page, long numberByPage, int depth) {
        // Only the title is set, so every other filter stays at the defaults of a new
        // ReleasesFilters.
        ReleasesFilters filters = new ReleasesFilters();
        filters.setTitle(title);
        return search(filters, page, numberByPage, depth).getReleases();
    }

    @Override
    public List<String> findAllTemplateIds() {
        return ids(ReleaseStatus.TEMPLATE);
    }

    @Override
    public List<String> findAllActiveReleaseIds() {
        return ids(ReleaseStatus.ACTIVE_STATUSES);
    }

    @Override
    public List<String> findAllPendingReleaseIds() {
        return ids(ReleaseStatus.PLANNED);
    }

    /** A release or template of this name (the last part of its id) is stored, in any folder. */
    @Override
    public boolean existsByName(String name) {
        // Example: name R1 matches Applications/R1 at the top level, and any nested id ending in
        // /R1 such as Applications/F1/R1.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_RELEASES WHERE ID = ? OR ID LIKE ?", Integer.class,
                "Applications/" + name, "%/" + name) > 0;
    }

    /** The states asked for; every state of a release when none is. */
    static ReleaseStatus[] statuses(ReleasesFilters filters) {
        // EnumSet keeps the states unique and in declaration order. Example: asking for planned
        // and completed gives PLANNED and COMPLETED; asking for nothing gives every state except
        // TEMPLATE, so templates never appear in a release search.
        Set<ReleaseStatus> statuses = EnumSet.noneOf(ReleaseStatus.class);
        if (filters.isPlanned()) {
            statuses.add(ReleaseStatus.PLANNED);
        }
        if (filters.isActive()) {
            statuses.addAll(asList(ReleaseStatus.ACTIVE_STATUSES));
        }
        if (filters.isCompleted()) {
            statuses.add(ReleaseStatus.COMPLETED);
        }
        if (filters.isAborted()) {
            statuses.add(ReleaseStatus.ABORTED);
        }
        return (statuses.isEmpty() ? EnumSet.complementOf(EnumSet.of(ReleaseStatus.TEMPLATE)) : statuses).toArray(new ReleaseStatus[0]);
    }

    private static boolean hasTags(Release release, List<String> tags) {
        // A null tag list matches everything. A release with null tags fails any non-null list,
        // even an empty one, while a release that has tags must hold all of those asked for.
        return tags == null || release.getTags() != null && release.getTags().containsAll(tags);
    }

    /** Dates ascending, with the releases without one last; risk from the most severe flag down. */
    private static Comparator<Release> order(ReleaseOrderMode orderBy) {
        if (orderBy == ReleaseOrderMode.risk) {
            // Reverses the natural order of FlagStatus, so the last declared status sorts first.
            return Comparator.comparing(Release::getRealFlagStatus).reversed();
        }
        Function<Release, Date> date = orderBy == ReleaseOrderMode.start_date ? PlanItem::getStartOrScheduledDate : PlanItem::getEndOrDueDate;
        // Any mode other than start_date and risk sorts by end or due date, with releases that
        // have a null date last.
        return Comparator.comparing(date, Comparator.nullsLast(Comparator.naturalOrder()));
    }

    private List<Release> find(String folderId, ReleaseStatus[] statuses, String title, int depth, Permission permission) {
        // An empty title counts as no title, so the repository does not filter on it.
        boolean partialTitle = title != null && !title.isEmpty();
        // Asks for every match, Integer.MAX_VALUE results at the given depth; the caller's page is
        // applied later in pageOf.
        List<Release> found = releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, depth), folderId, statuses,
                partialTitle ? title : null, null, true));
        return permissions.filter(found, permission);
    }

    private ReleaseSearchResult pageOf(Stream<Release> releases, Page page) {
        // Skips page.offset() results and keeps at most page.resultsPerPage(); the in-memory
        // filters run on the lazy stream only when it is collected here.
        List<Release> onPage = releases.skip(page.offset()).limit(page.resultsPerPage()).collect(Collectors.toCollection(ArrayList::new));
        // Only the page's releases get global variables and effective security added, which keeps
        // decoration cost tied to the page size.
        decoratorService.decorate(onPage, asList(GLOBAL_VARIABLES(), EFFECTIVE_SECURITY()));
        return new ReleaseSearchResult(page.page(), onPage);
    }

    /**
     * Depth 0, no title and no permission filter: every stored item in those states, as ids only.
     */
    private List<String> ids(ReleaseStatus... statuses) {
        return releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, 0), null, statuses, null, null, false))
                .stream().map(Release::getId).collect(Collectors.toList());
    }
}
