/*
 * Walks an item's property descriptors recursively and hands every string, string list and string
 * map to a TextVisitor. keysIn uses a visitor that only collects reference keys, while replace
 * uses one that substitutes values and writes changed text back. The walk follows only contained
 * or nested item properties, so items that are merely referenced are never visited. In task-only
 * replacement, nested tasks are skipped and properties that receive results are kept as written.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "${key}" references to release variables in the text properties, lists and maps of an item
 * and of the items it contains. Comments, attachments, teams, triggers, extensions and the
 * release's own variable definitions are left out, and so are global variables ("${global.name}").
 */
final class VariableReferences {

    /**
     * Matches "${", then one or more characters other than "}" and "$", then "}"; group 1 is the
     * key. For example, "${env}" gives "env", "${}" does not match, and in "${a${b}" only "${b}"
     * matches.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}$]+)}");

    private VariableReferences() {
    }

    static Set<String> keysIn(ConfigurationItem item) {
        Set<String> keys = new LinkedHashSet<>();
        // With replacing false the everywhere flag has no effect, so nested tasks of a group are
        // included. The visitor returns the text unchanged.
        walk(item, item, false, false, text -> {
            Matcher matcher = VARIABLE.matcher(text);
            while (matcher.find()) {
                // Keys starting with "global." are dropped. The set keeps the order of first
                // appearance and collapses repeats.
                if (!matcher.group(1).startsWith("global.")) {
                    keys.add(matcher.group(1));
                }
            }
            return text;
        });
        return keys;
    }

    /**
     * Replaces each reference to a key of the map by its value, in the task and what it contains
     * except other tasks. The variable mapping, the created release id of a create-release task and
     * the output properties of a custom script are left as they are: their references name the
     * variables that receive results.
     */
    static void replaceIn(Task task, Map<String, String> values) {
        replace(task, false, values);
    }

    /** As replaceIn, in the whole item and what it contains, mappings and output properties too. */
    static void replaceEverywhereIn(ConfigurationItem item, Map<String, String> values) {
        replace(item, true, values);
    }

    private static void replace(ConfigurationItem item, boolean everywhere, Map<String, String> values) {
        walk(item, item, true, everywhere, text -> {
            Matcher matcher = VARIABLE.matcher(text);
            StringBuffer result = new StringBuffer();
            while (matcher.find()) {
                String value = values.get(matcher.group(1));
                // quoteReplacement keeps any "$" and "\" in a value literal. A key missing from
                // the map writes the original reference back; for example, with env=prod, "deploy
                // ${env} ${x}" becomes "deploy prod ${x}".
                matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
            }
            // Copies the text after the last match, so text with no references comes back equal.
            matcher.appendTail(result);
            return result.toString();
        });
    }

    private interface TextVisitor {
        String visit(String text);
    }

    @SuppressWarnings("unchecked")
    private static void walk(ConfigurationItem root, ConfigurationItem item, boolean replacing, boolean everywhere, TextVisitor visitor) {
        // Only replaceIn sets this flag: keysIn passes replacing false, and replaceEverywhereIn
        // passes everywhere true.
        boolean inTaskOnly = replacing && !everywhere;
        // Tasks are cut off only when they are not the root, so the task being replaced is itself
        // walked.
        if (item == null || item instanceof Comment || item instanceof Attachment || item instanceof Team
                || item instanceof ReleaseTrigger || item instanceof ReleaseExtension || inTaskOnly && item instanceof Task && item != root) {
            return;
        }
        for (PropertyDescriptor pd : item.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(item);
            // Null values are skipped and left null. The Release check keeps variable definitions
            // out in every mode, not just in task-only replacement.
            if (value == null || item instanceof Release && "variables".equals(pd.getName())
                    || inTaskOnly && ("variableMapping".equals(pd.getName()) || item instanceof CreateReleaseTask && "createdReleaseId".equals(pd.getName())
                    || item instanceof PythonScript && PythonScript.OUTPUT.equals(pd.getCategory()))) {
                continue;
            }
            // Item-valued properties are followed only when contained or nested, which keeps the
            // walk inside the item's own tree.
            boolean contained = pd.isAsContainment() || pd.isNested();
            switch (pd.getKind()) {
                case STRING:
                    String text = visitor.visit((String) value);
                    // Writes back only a string that actually changed.
                    if (replacing && !text.equals(value)) {
                        pd.set(item, text);
                    }
                    break;
                case LIST_OF_STRING:
                case SET_OF_STRING:
                    List<String> texts = new ArrayList<>();
                    ((Collection<String>) value).forEach(element -> texts.add(element == null ? null : visitor.visit(element)));
                    if (replacing) {
                        pd.set(item, texts);
                    }
                    break;
                case MAP_STRING_STRING:
                    // The insertion order is kept; only the values are visited, and the keys stay
                    // as they are.
                    Map<String, String> map = new LinkedHashMap<>();
                    ((Map<String, String>) value).forEach((key, element) -> map.put(key, element == null ? null : visitor.visit(element)));
                    if (replacing) {
                        pd.set(item, map);
                    }
                    break;
                case CI:
                    if (contained) {
                        walk(root, (ConfigurationItem) value, replacing, everywhere, visitor);
                    }
                    break;
                case LIST_OF_CI:
                case SET_OF_CI:
                    if (contained) {
                        ((Collection<ConfigurationItem>) value).forEach(child -> walk(root, child, replacing, everywhere, visitor));
                    }
                    break;
                // Other property kinds carry no text to visit.
                default:
            }
        }
    }
}
