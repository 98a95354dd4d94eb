// Replacement for the platform's HOCON support (the platform library is not available): reads a
// HOCON resource into a Spring property source keyed by the settings' dotted paths.
package com.torrotro.deployit.spring;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

public class HoconPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
        Config config;
        try (Reader reader = resource.getReader()) {
            config = ConfigFactory.parseReader(reader).resolve();
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, ConfigValue> entry : config.entrySet()) {
            values.put(entry.getKey(), entry.getValue().unwrapped());
        }
        return new MapPropertySource(name == null ? resource.getResource().getDescription() : name, values);
    }
}
