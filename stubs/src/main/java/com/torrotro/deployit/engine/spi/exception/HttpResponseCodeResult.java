// Replacement for the platform's exception annotation (the platform library is not available): the
// HTTP status that the REST layer answers when the annotated exception escapes a resource.
package com.torrotro.deployit.engine.spi.exception;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface HttpResponseCodeResult {
    int statusCode();
}
