/*
 * Rejects requests whose xlrv parameter differs from the server version captured at init,
 * answering 410 Gone with a plain-text message and not calling the rest of the chain. Requests
 * without that parameter pass through unchanged.
 */
package com.torrotro.deployit.plumbing;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;

/**
 * This servlet filter forces clients to use the same version as the server.
 */
public class VersionEnforcerFilter implements Filter {
    private static final String VERSION_PARAMETER = "xlrv";
    private String serverVersion;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // init must run before doFilter; while serverVersion is null, equals always fails and
        // every request carrying xlrv is rejected.
        serverVersion = CurrentVersion.get();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String[] values = request.getParameterValues(VERSION_PARAMETER);

        boolean doFilter = true;

        if (values != null) {               // there is a version, we should check
            // Only the first value is compared, so xlrv=a&xlrv=b is checked as "a".
            String clientVersion = values[0];
            if (!clientVersion.equals(serverVersion)) {
                response.setContentType("text/plain");
                response.getWriter().write(String.format("%s version changed : you are using %s, but server version is now %s",
                        "XL Release", clientVersion, serverVersion));
                ((HttpServletResponse) response).setStatus(HttpStatus.GONE.value());

                // client and server version are not the same, don't do the filter
                doFilter = false;
            }
        }

        if (doFilter) chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
