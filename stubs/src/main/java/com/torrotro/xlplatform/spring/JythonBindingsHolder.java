// Replacement for the platform's holder of the objects bound into every script by name (the
// platform library is not available); the scripts' API prelude reads them.
package com.torrotro.xlplatform.spring;

import java.util.Collections;
import java.util.Map;

public class JythonBindingsHolder {
    private static volatile Map<String, Object> bindings = Collections.emptyMap();

    public static void setBindings(Map<String, Object> bindings) {
        JythonBindingsHolder.bindings = bindings;
    }

    public static Map<String, Object> getBindings() {
        return bindings;
    }
}
