// Replacement for the platform's API documentation marker (the platform library is not available).
package com.torrotro.xlplatform.documentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApiRef {
}
