/*
 * Pairs a servlet filter with a per-thread map. Code running during a request stores values
 * through values(), and the filter empties the map once the rest of the chain returns.
 */
package com.torrotro.deployit.plumbing;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Holds values for the length of one request in the thread that serves it, and drops them when
 * the request ends.
 */
public class RequestLocal implements Filter {
    /**
     * withInitial creates an empty HashMap the first time a thread asks, so values() never returns
     * null. Each thread has its own map, so the map needs no locking.
     */
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Map<String, Object> values() {
        return VALUES.get();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } finally {
            // This sits in finally, so the map is dropped even when the request throws; otherwise
            // a pooled thread would carry the values into its next request.
            VALUES.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
