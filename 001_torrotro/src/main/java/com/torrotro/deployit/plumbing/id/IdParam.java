/*
 * Runtime-retained annotation that binds a RESTEasy string parameter to IdParamUnmarshaller; its
 * value selects the IdType, and DOMAIN is the default.
 */
package com.torrotro.deployit.plumbing.id;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jboss.resteasy.annotations.StringParameterUnmarshallerBinder;

@Retention(RetentionPolicy.RUNTIME)
@StringParameterUnmarshallerBinder(IdParamUnmarshaller.class)
public @interface IdParam {
    IdType value() default IdType.DOMAIN;
}
