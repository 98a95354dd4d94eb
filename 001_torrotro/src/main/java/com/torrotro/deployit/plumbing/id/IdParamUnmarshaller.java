/*
 * A RESTEasy parameter unmarshaller. RESTEasy first passes the parameter's annotations to
 * setAnnotations, then calls fromString for each value, which converts with the IdType chosen
 * there.
 */
package com.torrotro.deployit.plumbing.id;

import java.lang.annotation.Annotation;

import org.jboss.resteasy.spi.StringParameterUnmarshaller;

/**
 * Turns a view id in a request parameter into the internal id of the {@link IdParam}'s id type.
 */
public class IdParamUnmarshaller implements StringParameterUnmarshaller<String> {

    /**
     * DOMAIN applies when no IdParam is present; when there are several, the last one wins.
     */
    private IdType idType = IdType.DOMAIN;

    @Override
    public void setAnnotations(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof IdParam) {
                idType = ((IdParam) annotation).value();
            }
        }
    }

    @Override
    public String fromString(String str) {
        return idType.convertToInternalId(str);
    }
}
