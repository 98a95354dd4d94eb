/*
 * Exposes shared configuration instances over a JSON REST API under /configurations. It lists type
 * descriptors, lists, reads, creates, updates and deletes instances, and tests a configuration's
 * connection or whether it has a script. Each handler converts between ConfigurationView and the
 * Configuration domain object with the converter. Persistence goes to SharedConfigurationService
 * and status checks go to SharedConfigurationStatusService. Every handler except the descriptor
 * listing and the anonymized instance listing runs the ADMIN permission check before touching the
 * services.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.ExportHook;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xlrelease.service.SharedConfigurationStatusService;
import com.torrotro.xlrelease.views.ConfigurationStatusResponse;
import com.torrotro.xlrelease.views.ConfigurationView;
import com.torrotro.xlrelease.views.converters.ConfigurationItemViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Providers;

import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The class-level JSON media types apply to every handler, so request bodies are read as JSON and
 * return values are written as JSON.
 */
@Path("/configurations")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class SharedConfigurationResource {

    private SharedConfigurationService sharedConfigurationService;
    private PermissionChecker permissions;
    private ConfigurationItemViewConverter configurationViewConverter;
    private SharedConfigurationStatusService sharedConfigurationStatusService;

    @Autowired
    public SharedConfigurationResource(SharedConfigurationService sharedConfigurationService, PermissionChecker permissions,
                                       ConfigurationItemViewConverter configurationViewConverter,
                                       SharedConfigurationStatusService sharedConfigurationStatusService) {
        this.sharedConfigurationService = sharedConfigurationService;
        this.permissions = permissions;
        this.sharedConfigurationStatusService = sharedConfigurationStatusService;
        this.configurationViewConverter = configurationViewConverter;
    }

    @GET
    @Timed
    @Path("descriptors")
    public List<Descriptor> getDescriptors() {
        return sharedConfigurationService.findAllConfigurationDescriptors();
    }


    /**
     * A primitive boolean query parameter defaults to false when absent, so a plain GET takes the
     * admin-only full-view branch. With anonymized=true every configuration goes through
     * toAnonymizedView and no permission check runs.
     */
    @GET
    public List<ConfigurationView> getInstances(@QueryParam("anonymized") boolean anonymized) {
        if (anonymized) {
            return sharedConfigurationService.findAll().stream()
                    .map(configurationViewConverter::toAnonymizedView)
                    .collect(Collectors.toList());
        } else {
            permissions.check(PlatformPermissions.ADMIN);
            return sharedConfigurationService.findAll().stream()
                    .map(configurationViewConverter::toView)
                    .collect(Collectors.toList());
        }
    }

    @POST
    public ConfigurationView addInstance(ConfigurationView configurationView) {
        permissions.check(PlatformPermissions.ADMIN);
        // The body is converted to a domain object before creation, and the response is built from
        // the object the service returns rather than from the request body.
        Configuration configuration = sharedConfigurationService.create(configurationViewConverter.fromView(configurationView));
        return configurationViewConverter.toView(configuration);
    }

    /**
     * The template regex accepts any id that contains no "descriptors" substring, so GET
     * /configurations/descriptors reaches getDescriptors instead of this method. Because '.' also
     * matches '/', an id with a slash such as "Configuration/abc" still matches.
     */
    @GET
    @Timed
    @Path("{configurationInstanceId:((?!descriptors).)*}")
    public ConfigurationView getInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId) {
        permissions.check(PlatformPermissions.ADMIN);
        Configuration configuration = sharedConfigurationService.findById(configurationInstanceId);
        return configurationViewConverter.toView(configuration);

    }

    /**
     * This uses the same template as getInstance, so an id containing "descriptors" is not routed
     * to this update.
     */
    @PUT
    @Timed
    @Path("{configurationInstanceId:((?!descriptors).)*}")
    public ConfigurationView updateInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId, ConfigurationView configurationView) {
        permissions.check(PlatformPermissions.ADMIN);
        // The path id and the converted body are passed separately, so the service receives the id
        // from the URL even if the body carries another.
        Configuration configuration = sharedConfigurationService.update(configurationInstanceId, configurationViewConverter.fromView(configurationView));
        return configurationViewConverter.toView(configuration);
    }

    /**
     * This keeps the default template, which matches only a single path segment, so unlike the GET
     * and PUT ids this one cannot contain '/'.
     */
    @DELETE
    @Timed
    @Path("{configurationInstanceId}")
    public void deleteInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId) {
        permissions.check(PlatformPermissions.ADMIN);
        sharedConfigurationService.delete(configurationInstanceId);
    }

    @Timed
    @Path("status")
    @POST
    public ConfigurationStatusResponse checkConnection(ConfigurationView configurationView) {
        permissions.check(PlatformPermissions.ADMIN);
        // The view is only converted here and is never created or updated, so the check runs on
        // the submitted settings without storing them.
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        ConfigurationStatusResponse response = sharedConfigurationStatusService.checkStatus(configuration);
        // This runs after the status check and before returning, so an empty RESTEasy context data
        // map has a Providers entry by the time the framework writes the response.
        fixRestEasyProviders();
        return response;
    }

    @Timed
    @Path("hasScript")
    @POST
    public Boolean hasScript(ConfigurationView configurationView) {
        permissions.check(PlatformPermissions.ADMIN);
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        // An ExportHook short-circuits to false without asking the status service. Any other
        // configuration gets the service's answer.
        return !(configuration instanceof ExportHook) && sharedConfigurationStatusService.hasScript(configuration);
    }

    // Puts a Providers entry into the RESTEasy context data map when it is empty.
    private void fixRestEasyProviders() {
        // A non-empty map is left untouched even if it lacks a Providers entry. When the map is
        // empty, a freshly constructed ResteasyProviderFactory is stored under the Providers key.
        if (ResteasyProviderFactory.getContextDataMap().isEmpty()) {
            ResteasyProviderFactory.getContextDataMap().put(Providers.class, new ResteasyProviderFactory());
        }
    }
}
