// Replacement for the platform's Jython engine factory (the platform library is not available):
// the JSR-223 engine of the Jython jar on the class path.
package com.torrotro.platform.script.jython;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class EngineInstance {

    public static ScriptEngine jython() {
        ScriptEngine engine = new ScriptEngineManager(EngineInstance.class.getClassLoader()).getEngineByName("python");
        if (engine == null) {
            throw new IllegalStateException("No Jython script engine on the class path");
        }
        return engine;
    }
}
