/*
 * Looks up a Python script for a configuration's type on the current thread's context class
 * loader. If one exists, it runs the script through the script service with the configuration's
 * properties in a fresh script context. hasScript and checkStatus share the same lookup. Any I/O
 * or runtime failure while reading or running the script becomes a failed status rather than an
 * exception.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Throwables;
import com.google.common.io.Resources;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.script.XlrScriptContext;
import com.torrotro.xlrelease.views.ConfigurationStatusResponse;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Checks the connection of a shared configuration with its type's script, "{prefix}/{Name}.py" on
 * the classpath, run with the configuration's properties bound by name: the check succeeds when the
 * script ends without an error.
 */
@Service
public class SharedConfigurationStatusService {

    private final DefaultScriptService scriptService;

    @Autowired
    public SharedConfigurationStatusService(@Lazy DefaultScriptService scriptService) {
        this.scriptService = scriptService;
    }

    public boolean hasScript(Configuration configuration) {
        return script(configuration.getType()) != null;
    }

    public ConfigurationStatusResponse checkStatus(Configuration configuration) {
        URL script = script(configuration.getType());
        if (script == null) {
            // The second flag is false only here, where no script exists; both outcomes of a run
            // pass true.
            return new ConfigurationStatusResponse(false, false);
        }
        try {
            XlrScriptContext scriptContext = new XlrScriptContext();
            scriptContext.addProperties(configuration, configuration.getType().getDescriptor().getPropertyDescriptors());
            scriptService.executeScriptWithWriter(Resources.toString(script, StandardCharsets.UTF_8), scriptContext);
            return new ConfigurationStatusResponse(true, true);
        } catch (IOException | RuntimeException e) {
            // getRootCause follows the cause chain to the innermost exception, whose message may
            // be null.
            return new ConfigurationStatusResponse(false, true, Throwables.getRootCause(e).getMessage());
        }
    }

    private static URL script(Type type) {
        // For a type with prefix "abc" and name "Check" the resource looked up is "abc/Check.py";
        // getResource gives null when it is absent.
        return Thread.currentThread().getContextClassLoader().getResource(type.getPrefix() + "/" + type.getName() + ".py");
    }
}
