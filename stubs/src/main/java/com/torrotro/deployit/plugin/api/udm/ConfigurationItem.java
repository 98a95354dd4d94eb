// Replacement for the platform's configuration-item interface (the platform library is not
// available).
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface ConfigurationItem {

    String getId();

    void setId(String id);

    String getName();

    Type getType();

    <T> T getProperty(String name);

    void setProperty(String name, Object value);

    boolean hasProperty(String name);
}
