// Replacement for the platform's REST work directory annotation (the platform library is not
// available): a resource method so marked runs with a new work directory of the given prefix
// bound to its thread (see WorkdirFilter).
package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Workdir {
    String prefix();
}
