/*
 * Exposes two read-only server facts as JSON under /server. One is the configured server URL from
 * ServerConfiguration, wrapped in a ServerInfoView; the other is the current license from
 * LicenseService, wrapped in a LicenseView. Each request asks its source again, and the resource
 * itself stores nothing between calls.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlrelease.views.LicenseView;
import com.torrotro.xlrelease.views.ServerInfoView;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/server")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class ServerResource {

    private ServerConfiguration serverConfiguration;
    private LicenseService licenseService;

    @Autowired
    public ServerResource(ServerConfiguration serverConfiguration, LicenseService licenseService) {
        this.serverConfiguration = serverConfiguration;
        this.licenseService = licenseService;
    }

    @GET
    @Timed
    @Path("host")
    public ServerInfoView getHostUrl() {
        return new ServerInfoView(serverConfiguration.getServerUrl());
    }

    @GET
    @Timed
    @Path("license")
    public LicenseView getLicence() {
        return new LicenseView(licenseService.getLicense());
    }
}
