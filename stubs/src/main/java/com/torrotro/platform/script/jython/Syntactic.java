// Replacement for the platform's Jython syntax helpers (the platform library is not available):
// a piece of Python to evaluate in a script's context. The wrapper library defines _wrap, which
// turns the Java maps, lists and sets bound into a script into Python ones, and _unwrap, which
// turns Python dicts, lists, tuples and sets back into Java ones.
package com.torrotro.platform.script.jython;

public class Syntactic {
    private static final String WRAPPER_LIB = String.join("\n",
            "import java.util as _java_util",
            "def _wrap(value):",
            "    if isinstance(value, (dict, list, set)):",
            "        return value",
            "    if isinstance(value, _java_util.Map):",
            "        return dict([(key, _wrap(value.get(key))) for key in value.keySet()])",
            "    if isinstance(value, _java_util.List):",
            "        return [_wrap(item) for item in value]",
            "    if isinstance(value, _java_util.Set):",
            "        return set([_wrap(item) for item in value])",
            "    return value",
            "def _unwrap(value):",
            "    if isinstance(value, dict):",
            "        result = _java_util.HashMap()",
            "        for key in value:",
            "            result.put(key, _unwrap(value[key]))",
            "        return result",
            "    if isinstance(value, (list, tuple)):",
            "        return _java_util.ArrayList([_unwrap(item) for item in value])",
            "    if isinstance(value, set):",
            "        return _java_util.HashSet([_unwrap(item) for item in value])",
            "    return value",
            "");

    private final String scriptContent;

    public Syntactic(String scriptContent) {
        this.scriptContent = scriptContent;
    }

    public static Syntactic wrapperLib() {
        return new Syntactic(WRAPPER_LIB);
    }

    public String scriptContent() {
        return scriptContent;
    }
}
