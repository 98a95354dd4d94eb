// Replacement for the platform's type annotation (the platform library is not available): marks a
// class as a configuration-item type that the type registry reads.
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Metadata {

    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    boolean versioned() default true;

    boolean virtual() default false;

    String description() default "";

    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"), CONFIGURATION("Configuration"), NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
