/*
 * Serves a Mustache-rendered login page for GET requests to the login URL and hands POST requests
 * to that URL to Spring Security's username/password processing; requests to any other path pass
 * through untouched. The constructors default the URL to /login and the templates to two classpath
 * resources. The page context is the caller's settings plus the login URL.
 */
package com.torrotro.platform.sso.oidc.web;

import com.torrotro.deployit.util.MustacheRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class DefaultLoginFormFilter extends UsernamePasswordAuthenticationFilter {
    private static final String DEFAULT_LOGIN_URL = "/login";
    private static final String POST = "POST";
    private static final String GET = "GET";
    private final RequestMatcher requiresAuthenticationRequestMatcher;
    /**
     * Built once per filter with a fixed context, so every GET renders the same page.
     */
    private final MustacheRenderer mustacheRenderer;

    public DefaultLoginFormFilter(Map<String, String> settings) {
        this(DEFAULT_LOGIN_URL, settings);
    }

    public DefaultLoginFormFilter(String loginUrl, Map<String, String> settings) {
        this(loginUrl,
                new ClassPathResource("com/torrotro/platform/sso/oidc/web/modal-layout.mustache"),
                new ClassPathResource("com/torrotro/platform/sso/oidc/web/login.mustache"),
                settings
        );
    }

    public DefaultLoginFormFilter(String loginUrl, Resource layout, Resource content, Map<String, String> settings) {
        // Matches on the path alone, for any HTTP method; doFilter checks the method.
        this.requiresAuthenticationRequestMatcher = new AntPathRequestMatcher(loginUrl);
        // Without this, a login URL other than the parent's default would make the parent pass the
        // forwarded POSTs down the chain unprocessed.
        setFilterProcessesUrl(loginUrl);
        Map<String, Resource> partials = new HashMap<>();
        // The layout template receives the content template as a partial named content.
        partials.put("content", content);

        // Copied so the caller's map is not changed; any settings entry named loginUrl is
        // overwritten with the real URL.
        Map<String, String> context = new HashMap<>(settings);
        context.put("loginUrl", loginUrl);
        mustacheRenderer = new MustacheRenderer(layout, partials, context);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws AuthenticationServiceException, IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        if (requiresAuthenticationRequestMatcher.matches(request)) {
            if (request.getMethod().equals(GET)) {
                // For GET the page is written and the chain stops here.
                mustacheRenderer.render(response);
            } else if (request.getMethod().equals(POST)) {
                // The parent's own URL matcher is set to the same login URL, so it reads the
                // credentials.
                super.doFilter(request, response, chain);
            } else {
                // Any other method at the login URL, such as PUT, fails here instead of reaching
                // later filters.
                throw new AuthenticationServiceException("Authentication method must be a POST or GET got: " + request.getMethod());
            }
        } else {
            chain.doFilter(request, response);
        }
    }

}
