/*
 * Finds and reads Python script text from the classpath: location picks an explicit path or builds
 * one from the type, and read loads that path as UTF-8 text.
 */
package com.torrotro.xlrelease.domain;

import com.google.common.io.Resources;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads the Python scripts that plugin types ship on the classpath. */
final class ScriptResources {

    private ScriptResources() {
    }

    /** The location given, or "{prefix}/{Name}.py" for the type. */
    static String location(String scriptLocation, Type type) {
        // A null or empty location falls back to the built path; for example, prefix "build" and
        // name "Deploy" give "build/Deploy.py".
        return scriptLocation != null && !scriptLocation.isEmpty() ? scriptLocation : type.getPrefix() + "/" + type.getName() + ".py";
    }

    static String read(String location) throws IOException {
        // The lookup goes through the current thread's context class loader. A missing resource is
        // turned into FileNotFoundException, so callers never receive a null script.
        URL url = Thread.currentThread().getContextClassLoader().getResource(location);
        if (url == null) {
            throw new FileNotFoundException("Script not found on the classpath: " + location);
        }
        return Resources.toString(url, StandardCharsets.UTF_8);
    }
}
