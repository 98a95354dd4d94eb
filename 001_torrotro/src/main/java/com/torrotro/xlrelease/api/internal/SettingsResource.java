/*
 * Serves configuration items kept in ConfigurationRepository. Three GET endpoints read settings at
 * fixed ids and wrap or unpack them. The ci endpoints read, create and update any item whose id
 * matches the path pattern, each after an ADMIN check. Create and update take the id from the
 * path, write, then read the item back; update also validates archiving and polling settings
 * first.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.configuration.PollingSettings;
import com.torrotro.xlrelease.configuration.ReportsSettings;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.ArchivingSettingsView;
import com.torrotro.xlrelease.views.ReportsSettingsView;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Preconditions.checkArgument;

@Path("/settings")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class SettingsResource {
    private PermissionChecker permissions;
    private ConfigurationRepository configurationRepository;

    @Autowired
    public SettingsResource(PermissionChecker permissionChecker, ConfigurationRepository configurationRepository) {
        this.permissions = permissionChecker;
        this.configurationRepository = configurationRepository;
    }

    @GET
    @Timed
    @Path("reports")
    public ReportsSettingsView getReportsSettings() {
        // The reads assume the item stored at these fixed ids has that type; a different type
        // raises ClassCastException.
        ReportsSettings reportsSettings = configurationRepository.read("Configuration/reports/ReportsSettings");
        return new ReportsSettingsView(reportsSettings);
    }

    @GET
    @Timed
    @Path("polling-interval")
    public Integer getPollingInterval() {
        PollingSettings pollingSettings = configurationRepository.read("Configuration/settings/PollingSettings");
        // Returns the bare Integer rather than a view, so the response body is just the number.
        return pollingSettings.getPollingInterval();
    }

    @GET
    @Timed
    @Path("archiving-settings")
    public ArchivingSettingsView getArchivingSettings() {
        ArchivingSettings archivingSettings = configurationRepository.read("Configuration/settings/ArchivingSettings");
        return new ArchivingSettingsView(archivingSettings);
    }

    @GET
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public BaseConfiguration read(@PathParam("ID") String id) {
        permissions.check(PlatformPermissions.ADMIN);
        return configurationRepository.read(id);
    }

    @POST
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public BaseConfiguration create(@PathParam("ID") String id, BaseConfiguration configurationItem) {
        permissions.check(PlatformPermissions.ADMIN);
        // The path id overwrites any id in the body. The read after create returns the
        // repository's stored form rather than echoing the request.
        configurationItem.setId(id);
        configurationRepository.create(configurationItem);
        return configurationRepository.read(id);
    }

    @PUT
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public BaseConfiguration update(@PathParam("ID") String id, BaseConfiguration configurationItem) {
        permissions.check(PlatformPermissions.ADMIN);
        // Both checks run before setId and update, so an invalid item gets
        // IllegalArgumentException and is never written. An age of 0 passes and -1 fails; a
        // polling interval of 0 fails.
        if (configurationItem instanceof ArchivingSettings) {
            ArchivingSettings archivingSettings = (ArchivingSettings) configurationItem;
            checkArgument(archivingSettings.getReleaseAgeToDeleteFromJcr() >= 0);
        }
        if (configurationItem instanceof PollingSettings) {
            PollingSettings pollingSettings = (PollingSettings) configurationItem;
            checkArgument(pollingSettings.getPollingInterval() > 0, "Polling interval must be greater than 0 seconds.");
        }
        configurationItem.setId(id);
        configurationRepository.update(configurationItem);
        return configurationRepository.read(id);
    }

}
