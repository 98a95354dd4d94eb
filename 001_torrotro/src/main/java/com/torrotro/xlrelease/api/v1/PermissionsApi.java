/*
 * Serves one read-only JSON endpoint that returns the global permission names from
 * XLReleasePermissions, alongside the "permissionsApi" name that ApiService asks for.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Controller;

@Path("/api/v1/global-permissions")
@AllCILevels
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class PermissionsApi implements ApiService {
    @Override
    public String serviceName() {
        return "permissionsApi";
    }

    @GET
    @Timed
    @PublicApiMember
    public List<String> getGlobalPermissions() {
        // The result comes only from the static XLReleasePermissions helper and does not depend on
        // anything in the request.
        return XLReleasePermissions.getGlobalPermissions();
    }
}
