/*
 * Walks a configuration item's tree by reflection over its property descriptors. A property
 * holding CIs counts as a child when it is a containment or nested property; otherwise it is a
 * reference. getNestedCis builds the depth-first list that the other helpers use to find
 * references leaving the tree, rename a subtree's ids, clear tokens, and run an action over chosen
 * properties of every item. The helpers other than the finders change the items in place.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Walks the tree of an item: the items that it contains through its containment properties, and
 * the items outside it that they refer to.
 */
public final class CiHelper {

    private CiHelper() {
    }

    /** The item and every item it contains, depth first. */
    public static List<ConfigurationItem> getNestedCis(ConfigurationItem ci) {
        List<ConfigurationItem> nested = new ArrayList<>();
        collectNested(ci, nested);
        return nested;
    }

    public static List<ConfigurationItem> getNestedCis(List<? extends ConfigurationItem> cis) {
        List<ConfigurationItem> nested = new ArrayList<>();
        cis.forEach(ci -> collectNested(ci, nested));
        return nested;
    }

    /**
     * Adds the item before its children, so the list starts with the root and each parent comes
     * before what it holds. Null children are skipped, and an item reachable through two
     * containment properties is added twice.
     */
    private static void collectNested(ConfigurationItem ci, List<ConfigurationItem> nested) {
        if (ci == null) {
            return;
        }
        nested.add(ci);
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (isChildProperty(pd)) {
                children(ci, pd).forEach(child -> collectNested(child, nested));
            }
        }
    }

    /** The items outside the tree of the item that items of the tree refer to. */
    public static <T extends ConfigurationItem> Collection<ConfigurationItem> getExternalReferences(T ci) {
        List<ConfigurationItem> nested = getNestedCis(ci);
        Set<String> nestedIds = nested.stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
        // Keyed by id, so an item referred to from several places appears once, at its first
        // position. A later reference with the same id replaces the stored object but keeps its
        // place.
        Map<String, ConfigurationItem> external = new LinkedHashMap<>();
        for (ConfigurationItem item : nested) {
            for (PropertyDescriptor pd : item.getType().getDescriptor().getPropertyDescriptors()) {
                // Containment properties are skipped because their values are already in the tree;
                // references whose id is inside the tree are filtered out.
                if (isCiProperty(pd) && !isChildProperty(pd)) {
                    children(item, pd).stream().filter(referenced -> !nestedIds.contains(referenced.getId()))
                            .forEach(referenced -> external.put(referenced.getId(), referenced));
                }
            }
        }
        return external.values();
    }

    /** True when the parent holds the child in one of its containment properties. */
    public static boolean isChildViaOneOfChildProperties(ConfigurationItem child, ConfigurationItem parent) {
        // Compares by identity, not by id, so an equal copy of the child does not count.
        return parent.getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(CiHelper::isChildProperty)
                .anyMatch(pd -> children(parent, pd).stream().anyMatch(item -> item == child));
    }

    /** Gives the item the new id, and every item it contains the same new start of its id. */
    public static void rewriteWithNewId(ConfigurationItem ci, String newId) {
        // oldId is taken before the root is renamed, because the prefix test below needs the old
        // value.
        String oldId = ci.getId();
        for (ConfigurationItem item : getNestedCis(ci)) {
            String id = item.getId();
            if (item == ci) {
                item.setId(newId);
            } else if (id != null && oldId != null && id.startsWith(oldId + "/")) {
                item.setId(newId + id.substring(oldId.length()));
            }
        }
    }

    /** Clears the token of the item and of every item it contains. */
    public static void eraseTokens(ConfigurationItem ci) {
        getNestedCis(ci).stream().filter(BaseConfigurationItem.class::isInstance)
                .forEach(item -> ((BaseConfigurationItem) item).set$token(null));
    }

    /** Empties the containment properties of the item. */
    public static void stripChildrenCis(ConfigurationItem ci) {
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (isChildProperty(pd)) {
                // A single-CI property is cleared to null, and a list or set property to an empty
                // ArrayList.
                pd.set(ci, pd.getKind() == PropertyKind.CI ? null : new ArrayList<>());
            }
        }
    }

    /** Runs the action on each property that the filter accepts, of the item and of every item it contains. */
    public static void forFields(ConfigurationItem ci, Predicate<PropertyDescriptor> filter, BiConsumer<ConfigurationItem, PropertyDescriptor> action) {
        for (ConfigurationItem item : getNestedCis(ci)) {
            item.getType().getDescriptor().getPropertyDescriptors().stream().filter(filter).forEach(pd -> action.accept(item, pd));
        }
    }

    private static boolean isCiProperty(PropertyDescriptor pd) {
        return pd.getKind() == PropertyKind.CI || pd.getKind() == PropertyKind.LIST_OF_CI || pd.getKind() == PropertyKind.SET_OF_CI;
    }

    private static boolean isChildProperty(PropertyDescriptor pd) {
        return isCiProperty(pd) && (pd.isAsContainment() || pd.isNested());
    }

    @SuppressWarnings("unchecked")
    private static List<ConfigurationItem> children(ConfigurationItem ci, PropertyDescriptor pd) {
        // A null value gives an empty list and a single CI a one-element list. A collection is
        // copied into a new list, so later changes to the property do not change the result.
        Object value = pd.get(ci);
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof ConfigurationItem) {
            return Collections.singletonList((ConfigurationItem) value);
        }
        return new ArrayList<>((Collection<ConfigurationItem>) value);
    }
}
