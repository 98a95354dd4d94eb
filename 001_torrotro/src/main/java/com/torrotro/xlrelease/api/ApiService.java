/*
 * Contract for API services: each gives a name used to register and look it up, and shares
 * constant names for paging and depth query parameters.
 */
package com.torrotro.xlrelease.api;

public interface ApiService {
    String PAGE = "page";
    String RESULTS_PER_PAGE = "resultsPerPage";
    String DEPTH = "depth";

    String serviceName();
}
