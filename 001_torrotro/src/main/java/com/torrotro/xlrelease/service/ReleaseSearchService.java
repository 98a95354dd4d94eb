/*
 * Contract for searching releases and templates with paging and a load depth. The shorter search
 * overloads fill in defaults, and each one ends in the five-argument search.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.views.TemplateFilters;

import java.util.List;

public interface ReleaseSearchService {

    /**
     * Default page size of 15 offered to callers; the overloads below don't apply it themselves.
     */
    long DEFAULT_NUMBER_OF_RELEASES_PER_PAGE = 15L;

    int DEFAULT_RELEASE_LOAD_DEPTH = 1;

    /**
     * Uses load depth 1 and, through the next overload, also asks for the total count.
     */
    default ReleaseSearchResult search(final ReleasesFilters releasesFilters, final long page, final long numberByPage) {
        return search(releasesFilters, page, numberByPage, DEFAULT_RELEASE_LOAD_DEPTH);
    }

    /**
     * Always requests the total count; callers that want to skip counting call the five-argument
     * form with false.
     */
    default ReleaseSearchResult search(final ReleasesFilters releasesFilters, final long page, final long numberByPage, final int depth) {
        return search(releasesFilters, page, numberByPage, depth, true);
    }

    ReleaseSearchResult search(final ReleasesFilters releasesFilters, final long page, final long numberByPage, final int depth, final boolean returnTotalCount);

    ReleaseSearchResult searchTemplates(TemplateFilters templateFilters, long page, long numberByPage, int depth);

    List<Release> searchReleasesByTitle(String title, long page, long numberByPage, int depth);

    List<String> findAllTemplateIds();

    List<String> findAllActiveReleaseIds();

    List<String> findAllPendingReleaseIds();

    boolean existsByName(String name);

}
