/*
 * Runs DefaultLoginFormFilter inside an embedded Jetty server and posts form logins to it over
 * real HTTP. The filter is built for the path /signin with an empty map. Its authentication
 * manager is a lambda that accepts any user whose password is secret. A wrong password must get
 * 401 and the right one 302, so only the status codes the filter produces are checked.
 */
package com.torrotro.platform.sso.oidc.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

import static org.junit.Assert.assertEquals;

public class DefaultLoginFormFilterTest {

    @Test
    public void checksTheCredentialsPostedToItsOwnLoginUrl() throws Exception {
        DefaultLoginFormFilter filter = new DefaultLoginFormFilter("/signin", Collections.emptyMap());
        filter.setAuthenticationManager(authentication -> {
            if (!"secret".equals(authentication.getCredentials())) {
                throw new BadCredentialsException("wrong password");
            }
            return new UsernamePasswordAuthenticationToken(authentication.getName(), null, AuthorityUtils.NO_AUTHORITIES);
        });
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        // Port 0 on the loopback address lets the system choose a free port, which is read back
        // from the connector after the server starts.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(context);
        server.start();
        try {
            String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/signin";
            assertEquals(401, post(url, "username=jdoe&password=wrong"));
            assertEquals(302, post(url, "username=jdoe&password=secret"));
        } finally {
            server.stop();
        }
    }

    private static int post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without this, HttpURLConnection would follow the 302 and report the status of the page
        // it points to instead.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return connection.getResponseCode();
    }
}
