/*
 * Serves, as JSON under GET /triggers/types, the descriptors of the release trigger types that the
 * injected ScriptTypes reports, so a caller can see which trigger kinds exist and what properties
 * they carry.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.customscripts.ScriptTypes;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/triggers")
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Controller
public class TriggerResource {
    private ScriptTypes scriptTypes;

    @Autowired
    public TriggerResource(ScriptTypes scriptTypes) {
        this.scriptTypes = scriptTypes;
    }

    @GET
    @Timed
    @Path("types")
    public List<Descriptor> getTypes() {
        // Each trigger Type becomes its Descriptor in the order ScriptTypes returns them, and an
        // empty type collection yields an empty JSON array.
        return scriptTypes.getReleaseTriggerTypes().stream().map(Type::getDescriptor).collect(toList());
    }
}
