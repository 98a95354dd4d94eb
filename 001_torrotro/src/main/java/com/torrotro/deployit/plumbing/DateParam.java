package com.torrotro.deployit.plumbing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jboss.resteasy.annotations.StringParameterUnmarshallerBinder;

/**
 * Annotate a method parameter, property, or field with this annotation to inject the specific HTTP parameter into it.
 * This unmarshalls Strings into parameters that interpret the value of the string as timestamps and produce Dates.
 */
@Retention(RetentionPolicy.RUNTIME)
@StringParameterUnmarshallerBinder(DateParamUnmarshaller.class)
public @interface DateParam {
}
