package com.torrotro.xlrelease;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.AccessLogFilter;
import com.torrotro.deployit.plumbing.VersionEnforcerFilter;
import com.torrotro.xlrelease.spring.configuration.XlrWebApplicationInitializer;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextEvent;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * The embedded Jetty server: one Spring context, its REST resources served by RESTEasy behind the
 * request filters.
 */
public class XLReleaseServer {
    private static final Logger logger = LoggerFactory.getLogger(XLReleaseServer.class);

    private final String serverName;
    private final ServerConfiguration config;
    private final Server server;
    private final ServletContextHandler context;

    public XLReleaseServer(String serverName, ServerConfiguration config, String springConfig, String contextRoot, XLReleaseServerLaunchOptions launchOptions) {
        this.serverName = serverName;
        this.config = config;
        // QueuedThreadPool takes the maximum thread count first and the minimum second.
        server = new Server(new QueuedThreadPool(config.getMaxThreads(), config.getMinThreads()));
        server.addConnector(createConnector());

        // SESSIONS turns on the HTTP session handler that the session event publisher in
        // addFilters relies on.
        context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextRoot);
        // ContextLoaderListener reads these init parameters: where the Spring XML lives, and an
        // initializer class applied to the context before it refreshes.
        context.setInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, springConfig);
        context.setInitParameter(ContextLoader.CONTEXT_INITIALIZER_CLASSES_PARAM, XlrWebApplicationInitializer.class.getName());
        XmlWebApplicationContext springContext = new XmlWebApplicationContext();
        // Registers the configuration object as the singleton "serverConfiguration" before the XML
        // beans are created, so they can inject it.
        springContext.addBeanFactoryPostProcessor(beanFactory -> beanFactory.registerSingleton("serverConfiguration", config));
        context.addEventListener(new ContextLoaderListener(springContext));
        // Listeners start in the order they were added, so the Spring context exists before
        // SpringResteasyBootstrap looks it up. Reversed, getRequiredWebApplicationContext would
        // throw.
        context.addEventListener(new SpringResteasyBootstrap());
        addFilters();
        // Every path goes to RESTEasy, wrapped by the filters added above.
        context.addServlet(HttpServletDispatcher.class, "/*");
        server.setHandler(context);
    }

    private ServerConnector createConnector() {
        ServerConnector connector;
        // Without SSL a plain connector is made, and the key store settings are read only when SSL
        // is on.
        if (config.isSsl()) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(config.getKeyStorePath());
            ssl.setKeyStorePassword(config.getKeyStorePassword());
            ssl.setKeyManagerPassword(config.getKeyStoreKeyPassword());
            if (config.isMutualSsl()) {
                ssl.setTrustStorePath(config.getTrustStorePath());
                ssl.setTrustStorePassword(config.getTrustStorePassword());
                // With mutual SSL, the handshake refuses a client that has no certificate the
                // trust store accepts.
                ssl.setNeedClientAuth(true);
            }
            connector = new ServerConnector(server, ssl);
        } else {
            connector = new ServerConnector(server);
        }
        // HTTP and HTTPS share the same bind address and port settings.
        connector.setHost(config.getHttpBindAddress());
        connector.setPort(config.getHttpPort());
        return connector;
    }

    /**
     * The filters in front of the REST dispatcher, in the order that requests pass them.
     */
    private void addFilters() {
        // Only direct requests pass the filters; forwards, includes and error dispatches skip
        // them.
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        context.addFilter(AccessLogFilter.class, "/*", request);
        context.addFilter(VersionEnforcerFilter.class, "/*", request);
        // DelegatingFilterProxy looks up the bean named springSecurityFilterChain in the Spring
        // root context. Because it is added last, security runs after access logging and the
        // version check.
        context.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")), "/*", request);
        // Sessions that end leave the security filter chain's session registry.
        context.addEventListener(new HttpSessionEventPublisher());
    }

    public ServletContextHandler getContext() {
        return context;
    }

    public void start(long startTimestamp) throws Exception {
        try {
            server.start();
        } catch (Exception e) {
            // Stopping releases whatever did start, such as the bound port and the threads, before
            // the error is rethrown.
            server.stop();
            throw e;
        }
        // startTimestamp is a System.currentTimeMillis value taken by the caller, so the logged
        // time covers everything since that moment.
        logger.info("{} Server has started in {} ms.", serverName, System.currentTimeMillis() - startTimestamp);
        logger.info("You can now point your browser to {}", config.getServerUrl());
    }

    /**
     * Starts RESTEasy and hands it the Spring context's resources (@Path) and providers (@Provider).
     */
    private static class SpringResteasyBootstrap extends ResteasyBootstrap {
        @Override
        public void contextInitialized(ServletContextEvent event) {
            // super creates the RESTEasy deployment that the two loops below add to.
            super.contextInitialized(event);
            WebApplicationContext spring = WebApplicationContextUtils.getRequiredWebApplicationContext(event.getServletContext());
            // Spring beans are registered as ready-made instances, so providers keep their
            // injected dependencies, such as AttachmentViewsJsonWriter's ObjectMapper. Each
            // resource bean serves every request as a singleton.
            for (Object provider : spring.getBeansWithAnnotation(Provider.class).values()) {
                deployment.getProviderFactory().registerProviderInstance(provider);
            }
            for (Object resource : spring.getBeansWithAnnotation(Path.class).values()) {
                deployment.getRegistry().addSingletonResource(resource);
            }
        }
    }
}
