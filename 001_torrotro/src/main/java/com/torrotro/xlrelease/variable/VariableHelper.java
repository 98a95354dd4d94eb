/*
 * Finds "${...}" references in text with one pattern and substitutes them from a map, walking
 * through lists, sets and maps. It reports the references it could not substitute. It also checks
 * variable lists for missing or repeated keys, tells global ids apart by their prefix, and copies
 * values between variable lists matched by key.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkArgument;

/** The "${key}" references to variables in texts, and the rules of variable lists and ids. */
public final class VariableHelper {

    /** The id of the global variables; each global variable's id is below it. */
    public static final String GLOBAL_VARIABLES_ID = "Configuration/variables/global";

    /**
     * A reference is "${", one or more characters other than "}" and "$", then "}". So "${a}"
     * matches, while "${}" and "${a${b}}" as a whole don't, though the inner "${b}" does.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{[^}$]+}");

    private VariableHelper() {
    }

    public static boolean containsVariables(String text) {
        return text != null && VARIABLE.matcher(text).find();
    }

    /** The text is one reference and nothing else, such as "${key}". */
    public static boolean containsOnlyVariable(String text) {
        // matches needs the whole text to be one reference, so " ${a}" with a leading space gives
        // false.
        return text != null && VARIABLE.matcher(text).matches();
    }

    /** The references in the text, with their syntax, in the order they appear. */
    public static Set<String> collectVariables(String text) {
        Set<String> variables = new LinkedHashSet<>();
        if (text != null) {
            Matcher matcher = VARIABLE.matcher(text);
            while (matcher.find()) {
                // The LinkedHashSet keeps first-appearance order and drops repeats: "${a} ${b}
                // ${a}" gives [${a}, ${b}].
                variables.add(matcher.group());
            }
        }
        return variables;
    }

    public static String withoutVariableSyntax(String variable) {
        return Variable.withoutSyntax(variable);
    }

    /** A variable name as a reference: "key" gives "${key}"; a reference or empty text stays. */
    public static String formatVariableIfNeeded(String variable) {
        // "env" gives "${env}" and "${env}" stays, but "a ${b}" becomes "${a ${b}}", since it is
        // not a single reference.
        return variable == null || variable.isEmpty() || containsOnlyVariable(variable) ? variable : "${" + variable + "}";
    }

    /** The text with each reference to a key of the map replaced by its value; others stay. */
    public static String replaceAll(String text, Map<String, String> values) {
        return replaceAll(text, values, new HashSet<>(), false);
    }

    /**
     * The value (a text, or the texts of a collection or map) with each reference to a key of the
     * map replaced by its value; the keys without a value are added to unresolved, and refused
     * when failOnUnresolved. Values of other types are returned as they are.
     */
    @SuppressWarnings("unchecked")
    public static <T> T replaceAll(T value, Map<String, String> values, Set<String> unresolved, boolean failOnUnresolved) {
        Object result = value;
        if (value instanceof String) {
            Matcher matcher = VARIABLE.matcher((String) value);
            StringBuffer replaced = new StringBuffer();
            while (matcher.find()) {
                String replacement = values.get(withoutVariableSyntax(matcher.group()));
                if (replacement == null) {
                    unresolved.add(withoutVariableSyntax(matcher.group()));
                }
                // An unresolved reference is written back unchanged; quoteReplacement keeps "$"
                // and "\" in values literal instead of reading them as group references.
                matcher.appendReplacement(replaced, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
            }
            // appendTail adds the text after the last match; with no matches the result equals the
            // input.
            result = matcher.appendTail(replaced).toString();
        } else if (value instanceof List || value instanceof Set) {
            // Nested elements are processed with failOnUnresolved false, so they only add to
            // unresolved and the check below covers everything at once. Sets come back as
            // LinkedHashSet and lists as ArrayList, keeping their order.
            result = ((Collection<Object>) value).stream().map(element -> replaceAll(element, values, unresolved, false))
                    .collect(Collectors.toCollection(value instanceof Set ? LinkedHashSet::new : java.util.ArrayList::new));
        } else if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((key, element) -> map.put(key, replaceAll(element, values, unresolved, false)));
            result = map;
        }
        // The set is shared and never cleared here, so keys it held before the call also make this
        // check fail.
        checkArgument(!failOnUnresolved || unresolved.isEmpty(), "Variables %s have no value", unresolved);
        return (T) result;
    }

    public static void checkVariableIdsAreTheSame(String id, String otherId) {
        checkArgument(Objects.equals(id, otherId), "Variable id [%s] in the path differs from the id [%s] of the variable", id, otherId);
    }

    public static boolean isGlobalVariableId(String id) {
        // The trailing "/" means the global item's own id is not a global variable id; only ids
        // below it are.
        return id != null && id.startsWith(GLOBAL_VARIABLES_ID + "/");
    }

    /** Each variable has a key, and no key is used twice. */
    public static void checkVariables(List<Variable> variables) {
        checkArgument(variables != null, "No variables given");
        Set<String> keys = new HashSet<>();
        for (Variable variable : variables) {
            checkArgument(variable.getKey() != null && !variable.getKey().isEmpty(), "Variable must have a 'key' field");
            // Set.add returns false for a key already seen, so a second "env" fails here.
            checkArgument(keys.add(variable.getKey()), "Variable key '%s' is used more than once", variable.getKey());
        }
    }

    public static Map<String, Variable> indexByKey(List<Variable> variables) {
        Map<String, Variable> byKey = new LinkedHashMap<>();
        // A repeated key keeps the last variable, at the position where the key first appeared.
        variables.forEach(variable -> byKey.put(variable.getKey(), variable));
        return byKey;
    }

    /** The variables, each given the value of the variable of the same key among the values. */
    @SuppressWarnings("unchecked")
    public static List<Variable> fillVariableValues(List<Variable> variables, List<Variable> values) {
        Map<String, Variable> valuesByKey = indexByKey(values);
        // Variables whose key has no match keep their values; the list is changed in place and
        // then returned.
        variables.stream().filter(variable -> valuesByKey.containsKey(variable.getKey()))
                .forEach(variable -> variable.setUntypedValue(valuesByKey.get(variable.getKey()).getValue()));
        return variables;
    }
}
