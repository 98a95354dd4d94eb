/*
 * Holds paging values as given. parse falls back to page 0, 50 results and depth 1 for each part
 * it receives empty.
 */
package com.torrotro.xlrelease.repository;

import java.util.Optional;

/**
 * A page of search results: the page number (from 0), its size, and how many folder levels below
 * the searched folder are included.
 */
public class Page {
    private static final long DEFAULT_PAGE = 0;
    private static final long DEFAULT_RESULTS_PER_PAGE = 50;
    private static final int DEFAULT_DEPTH = 1;

    private final long page;
    private final long resultsPerPage;
    private final int depth;

    public Page(long page, long resultsPerPage, int depth) {
        this.page = page;
        this.resultsPerPage = resultsPerPage;
        this.depth = depth;
    }

    /**
     * Each empty Optional takes its default on its own: only a page of 3 gives page 3, 50 results,
     * depth 1.
     */
    public static Page parse(Optional<Long> page, Optional<Long> resultsPerPage, Optional<Integer> depth) {
        return new Page(page.orElse(DEFAULT_PAGE), resultsPerPage.orElse(DEFAULT_RESULTS_PER_PAGE), depth.orElse(DEFAULT_DEPTH));
    }

    public static int DEFAULT_DEPTH() {
        return DEFAULT_DEPTH;
    }

    public long page() {
        return page;
    }

    public long resultsPerPage() {
        return resultsPerPage;
    }

    public int depth() {
        return depth;
    }

    /**
     * The number of rows to skip: page 2 of 50 gives 100, so page 0 starts at the first row.
     */
    public long offset() {
        return page * resultsPerPage;
    }
}
