/*
 * RESTEasy unmarshaller behind @DateParam: turns a parameter string into a Date.
 */
package com.torrotro.deployit.plumbing;

import java.lang.annotation.Annotation;
import java.util.Date;

import org.jboss.resteasy.spi.StringParameterUnmarshaller;

public class DateParamUnmarshaller implements StringParameterUnmarshaller<Date> {
    @Override
    public void setAnnotations(final Annotation[] annotations) {

    }

    @Override
    public Date fromString(final String str) {
        // Reads the text as epoch milliseconds, so "1000" is one second after the epoch;
        // non-numeric text throws NumberFormatException.
        return new Date(Long.parseLong(str));
    }
}
