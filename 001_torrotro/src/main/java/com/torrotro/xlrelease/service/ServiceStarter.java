/*
 * Runs the server's startup sequence once Spring has built this bean. It publishes the injected
 * API services to a static holder and to the Jython script bindings. It then runs the three
 * database initializers and the repository component setup, and attempts an automatic upgrade. The
 * actor system is booted only when that upgrade is not rejected, so a rejected upgrade leaves
 * storage initialized but the actor system stopped.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.upgrade.RepositoryInitializer;
import com.torrotro.deployit.upgrade.UpgradeRejectedException;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.spring.JythonBindingsHolder;
import com.torrotro.xlrelease.actors.cluster.XlrActorSystem;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.script.bindings.SecurityApiBinding;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ServiceStarter {
    private static final Logger logger = LoggerFactory.getLogger(ServiceStarter.class);

    private final Upgrader upgrader;
    private final RepositoryInitializer repositoryInitializer;
    private final XlrActorSystem xlrActorSystem;
    /**
     * These three initializers share one type and are told apart by Spring qualifier names. They
     * always run in the order migrations, repository, reporting.
     */
    private XLReleaseDbInitializer xlrMigrationsDbInitializer;
    private XLReleaseDbInitializer xlrRepositoryDbInitializer;
    private XLReleaseDbInitializer reportingDbInitializer;
    private List<? extends ApiService> apiServices;

    @Autowired
    public ServiceStarter(Upgrader upgrader, RepositoryInitializer repositoryInitializer, XlrActorSystem xlrActorSystem,
                          @Qualifier("xlrMigrationsDbInitializer") XLReleaseDbInitializer xlrMigrationsDbInitializer,
                          @Qualifier("xlrRepositoryDbInitializer") XLReleaseDbInitializer xlrRepositoryDbInitializer,
                          @Qualifier("reportingDbInitializer") XLReleaseDbInitializer reportingDbInitializer) {
        this.upgrader = upgrader;
        this.repositoryInitializer = repositoryInitializer;
        this.xlrActorSystem = xlrActorSystem;
        this.xlrMigrationsDbInitializer = xlrMigrationsDbInitializer;
        this.xlrRepositoryDbInitializer = xlrRepositoryDbInitializer;
        this.reportingDbInitializer = reportingDbInitializer;
    }

    @Autowired
    public void setApiServices(List<? extends ApiService> apiServices) {
        this.apiServices = apiServices;
    }

    /**
     * Runs after both constructor and setter injection, so apiServices is already set here.
     */
    @PostConstruct
    public void startServices() {
        XLReleaseServiceHolder.init(apiServices);
        initEndpointsJythonBindings(apiServices);

        // Databases are initialized before repository components are set up and before the upgrade
        // is attempted.
        xlrMigrationsDbInitializer.init();
        xlrRepositoryDbInitializer.init();
        reportingDbInitializer.init();
        repositoryInitializer.initializeComponents();

        try {
            upgrader.autoUpgrade();
        } catch (UpgradeRejectedException e) {
            logger.warn("Upgrade rejected: {}", e.getMessage());
            return;
        }
        xlrActorSystem.boot();
    }

    private void initEndpointsJythonBindings(List<? extends ApiService> apiServices) {
        // The map is keyed by name. The security binding goes in first, then each API service
        // under its serviceName(). A later service with the same name replaces the earlier entry,
        // including the security binding.
        Map<String, Object> bindings = new HashMap<>();
        bindings.put(SecurityApiBinding.NAME, new SecurityApiBinding());
        apiServices.forEach(apiService -> bindings.put(apiService.serviceName(), apiService));
        // Scripts get a read-only view of the map, so they cannot add or replace bindings.
        JythonBindingsHolder.setBindings(Collections.unmodifiableMap(bindings));
    }
}
