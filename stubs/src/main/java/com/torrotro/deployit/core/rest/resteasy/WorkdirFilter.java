// Replacement for the platform's REST work directory interceptor (the platform library is not
// available): binds a new work directory before a @Workdir method runs and unbinds it after; the
// method's response deletes it once streamed, and a failed request's is deleted here.
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDirContext;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class WorkdirFilter implements ContainerRequestFilter, ContainerResponseFilter {
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext request) {
        Workdir workdir = resourceInfo.getResourceMethod() == null ? null : resourceInfo.getResourceMethod().getAnnotation(Workdir.class);
        if (workdir != null) {
            WorkDirContext.initWorkdir(workdir.prefix());
        }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        if (WorkDirContext.get() != null && response.getStatus() >= 400) {
            WorkDirContext.get().delete();
        }
        WorkDirContext.clear();
    }
}
