/*
 * Servlet filter that times each request through the rest of the chain and then logs one debug
 * line with duration, status, client address, user name, method and URL. Method and URL are taken
 * before the chain runs. User, address and status are read afterwards, so they reflect what
 * downstream handling set. A 42 ms request with status 200 logs "    42ms 200 - ", followed by the
 * address, the user and the quoted method and URL, with the duration padded to six characters.
 */
package com.torrotro.deployit.plumbing;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.util.UrlUtils;

/**
 * Filter that logs access into log file.
 */
public class AccessLogFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(AccessLogFilter.class);

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response,
          final FilterChain chain) throws IOException, ServletException {
        // Both casts assume an HTTP request; any other request type fails here with
        // ClassCastException.
        String method = ((HttpServletRequest) request).getMethod();
        String url = UrlUtils.buildRequestUrl((HttpServletRequest) request);
        long startMs = System.currentTimeMillis();

        chain.doFilter(request, response);

        String username = getUsername(((HttpServletRequest) request));
        String ip = getRequesterIP(((HttpServletRequest) request));
        String status = getStatus(response);
        // Taken after the lookups above, so the logged time includes them as well as the chain.
        long endMs = System.currentTimeMillis();


        logger.debug(String.format("%6dms %s - %s - %s \"%s %s\"", (endMs - startMs), status, ip, username, method, url));
    }

    private String getUsername(HttpServletRequest r) {
        try {
            // Reads the security context stored in the session under this key. Having no context
            // or no authentication gives an empty name. Any RuntimeException, such as a failed
            // cast, is swallowed so a lookup failure does not fail the request.
            SecurityContext springContextAttribute = (SecurityContext) r.getSession().getAttribute("SPRING_SECURITY_CONTEXT");
            if (springContextAttribute == null || springContextAttribute.getAuthentication() == null)
                return "";
            return springContextAttribute.getAuthentication().getName();

        } catch (RuntimeException e) {
            return "";
        }
    }

    private String getStatus(ServletResponse response) {
        String status = "";
        if (response instanceof HttpServletResponse) {
            status = String.valueOf(((HttpServletResponse) response).getStatus());
        }
        return status;
    }

    private String getRequesterIP(final HttpServletRequest r) {
        // An X-Real-IP header, when present, wins over the socket peer address.
        if (r.getHeader("X-Real-IP") != null) {
            return r.getHeader("X-Real-IP");
        } else {
            return r.getRemoteAddr();
        }
    }


    @Override
    public void destroy() {
    }
}
