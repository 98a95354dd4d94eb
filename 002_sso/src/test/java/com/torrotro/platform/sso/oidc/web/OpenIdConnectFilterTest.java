package com.torrotro.platform.sso.oidc.web;

import com.torrotro.platform.sso.crypto.KeyRetriever;
import com.torrotro.platform.sso.oidc.policy.impl.DefaultClaimsToGrantedAuthoritiesPolicy;
import com.torrotro.platform.sso.oidc.policy.impl.DefaultClaimsToUserNamePolicy;
import com.torrotro.platform.sso.oidc.userdetails.OpenIdConnectUserDetails;
import com.torrotro.standin.oidc.IdentityProviderStandIn;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.utils.URIBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.jwt.crypto.sign.InvalidSignatureException;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OpenIdConnectFilterTest {
    private IdentityProviderStandIn provider;
    private IdentityProviderStandIn otherProvider;

    @Before
    public void startProviders() throws Exception {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", "jdoe");
        claims.put("preferred_username", "jdoe");
        claims.put("groups", Arrays.asList("release-admins", "viewers"));
        provider = new IdentityProviderStandIn(0, "xlr", "secret", claims).start();
        otherProvider = new IdentityProviderStandIn(0, "xlr", "secret", claims).start();
    }

    @After
    public void stopProviders() {
        provider.stop();
        otherProvider.stop();
    }

    @Test
    public void logsInAsTheUserOfTheIdTokenAndLogsOutWithItsHint() throws Exception {
        Authentication authentication = login(provider);
        assertEquals("jdoe", authentication.getPrincipal());
        assertEquals(AuthorityUtils.createAuthorityList("release-admins", "viewers"), authentication.getAuthorities());

        String idToken = ((OpenIdConnectUserDetails) authentication.getDetails()).getIdToken();
        Map<String, Object> sent = new HashMap<>();
        new OpenIdLogoutSuccessHandler(provider.getIssuer() + "/logout").onLogoutSuccess(null, fake(HttpServletResponse.class, sent), authentication);
        assertEquals(provider.getIssuer() + "/logout?id_token_hint=" + idToken, sent.get("sendRedirect"));
        assertEquals(200, ((HttpURLConnection) new URL((String) sent.get("sendRedirect")).openConnection()).getResponseCode());
    }

    @Test
    public void refusesAnIdTokenSignedWithAnotherKey() throws Exception {
        try {
            login(otherProvider);
            fail();
        } catch (BadCredentialsException e) {
            assertTrue(e.getCause() instanceof InvalidSignatureException);
        }
    }

    @Test
    public void loginPageLinksToSingleSignOnAndPostsToTheLoginUrl() throws Exception {
        StringWriter page = new StringWriter();
        Map<String, Object> request = new HashMap<>();
        request.put("getMethod", "GET");
        request.put("getServletPath", "/login");
        Map<String, Object> response = new HashMap<>();
        response.put("getWriter", new PrintWriter(page));
        Map<String, String> settings = new HashMap<>();
        settings.put("contextPath", "/xlr");
        settings.put("ssoLoginUrl", "/oidc-login");
        new DefaultLoginFormFilter(settings)
                .doFilter(fake(HttpServletRequest.class, request), fake(HttpServletResponse.class, response), null);
        assertTrue(page.toString().contains("<a href=\"/xlr/oidc-login\">"));
        assertTrue(page.toString().contains("<form method=\"POST\" action=\"/xlr/login\">"));
    }

    /**
     * Plays the browser: the first attempt is sent to the provider, which redirects back with a
     * code; the second attempt exchanges it. Keys come from the JWKS of {@code keysFrom}.
     */
    private Authentication login(IdentityProviderStandIn keysFrom) throws Exception {
        AuthorizationCodeResourceDetails resource = new AuthorizationCodeResourceDetails();
        resource.setClientId("xlr");
        resource.setClientSecret("secret");
        resource.setUserAuthorizationUri(provider.getIssuer() + "/authorize");
        resource.setAccessTokenUri(provider.getIssuer() + "/token");
        resource.setScope(Collections.singletonList("openid"));
        resource.setPreEstablishedRedirectUri("http://localhost:5516/oidc-login");
        OAuth2RestTemplate restTemplate = new OAuth2RestTemplate(resource, new DefaultOAuth2ClientContext(new DefaultAccessTokenRequest()));
        OpenIdConnectFilter filter = new OpenIdConnectFilter("/oidc-login", "xlr", provider.getIssuer(), restTemplate,
                new KeyRetriever(keysFrom.getIssuer() + "/jwks"), new DefaultClaimsToUserNamePolicy("preferred_username"),
                new DefaultClaimsToGrantedAuthoritiesPolicy("groups"));
        try {
            filter.attemptAuthentication(null, null);
            fail();
        } catch (UserRedirectRequiredException e) {
            StringBuilder url = new StringBuilder(e.getRedirectUri()).append("?state=").append(e.getStateKey());
            for (Map.Entry<String, String> param : e.getRequestParams().entrySet()) {
                url.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            AccessTokenRequest back = restTemplate.getOAuth2ClientContext().getAccessTokenRequest();
            new URIBuilder(connection.getHeaderField("Location")).getQueryParams().forEach(p -> back.set(p.getName(), p.getValue()));
        }
        return filter.attemptAuthentication(null, null);
    }

    /** A servlet object that answers the given methods by name and records the argument of the others. */
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            if (args != null && args.length == 1) {
                answers.put(method.getName(), args[0]);
            }
            return null;
        }));
    }
}
