// Replacement for the platform's property annotation (the platform library is not available): marks
// a field of a configuration item as a described property.
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    boolean required() default true;

    String defaultValue() default "";

    boolean hidden() default false;

    boolean password() default false;

    boolean asContainment() default false;

    boolean nested() default false;

    boolean isTransient() default false;

    String label() default "";

    String description() default "";

    String category() default "Common";

    Size size() default Size.DEFAULT;

    enum Size { DEFAULT, SMALL, MEDIUM, LARGE }
}
