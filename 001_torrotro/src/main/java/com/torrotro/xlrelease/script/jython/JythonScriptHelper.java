/*
 * Builds a short Python script with one assignment per binding name, which replaces each named
 * variable with the result of _wrap or _unwrap on it. The text is returned as a Syntactic.
 */
package com.torrotro.xlrelease.script.jython;

import com.torrotro.platform.script.jython.Syntactic;

import scala.collection.Iterable;
import scala.collection.JavaConversions;

/** Python that turns the named bindings of a script's context into Python values, or back into Java ones. */
public class JythonScriptHelper {

    private JythonScriptHelper() {
    }

    public static Syntactic wrapBindings(Iterable<String> names) {
        return applyToEach("_wrap", names);
    }

    public static Syntactic unwrapBindings(Iterable<String> names) {
        return applyToEach("_unwrap", names);
    }

    private static Syntactic applyToEach(String function, Iterable<String> names) {
        StringBuilder script = new StringBuilder();
        // The Scala Iterable is viewed as a Java one so that it can be looped over.
        for (String name : JavaConversions.asJavaIterable(names)) {
            // For example, names [a, b] with _wrap give "a = _wrap(a)\nb = _wrap(b)\n". Names go
            // in unquoted, so each one must be a valid Python identifier.
            script.append(name).append(" = ").append(function).append('(').append(name).append(")\n");
        }
        return new Syntactic(script.toString());
    }
}
