/*
 * Deep-copies configuration items through a serialization round trip: CiMemoryReader walks the
 * source in memory, ConfigurationItemConverter builds a new object graph from it, and references
 * pointing outside the item are resolved against a read-only InMemoryRepository holding the
 * original external objects, so the clone shares them. Nested items lacking an id get a temporary
 * random UUID before the copy, and those ids are set back to null in both source and clone
 * afterwards. cloneCis applies the same copy to each element of a list.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CiCloneHelper {

    /**
     * Clone a CI, based on serialization/deserialization.
     * External references are resolved to the same instances as in the original CI.
     *
     * @return the cloned CI.
     */
    @Timed
    @SuppressWarnings("unchecked")
    public static <T extends ConfigurationItem> T cloneCi(T ci) {

        // Replace null ci id's with a temporary Ci Id so that they are treated the same by getExternalReferences
        Map<String, ConfigurationItem> cisWithRewrittenNullId = replaceNullIds(ci);

        // Resolving references through this map makes the clone point at the very same external
        // instances instead of fresh copies of them.
        InMemoryRepository externalReferences = new InMemoryRepository(CiHelper.getExternalReferences(ci)); // cached external references
        ConfigurationItemConverter ciConverter = new ConfigurationItemConverter();
        CiReader ciReader = new CiMemoryReader(ci);
        T clonedCi = (T) ciConverter.readCi(ciReader);
        // Called after readCi, once the whole clone has been read, so its references can be bound
        // against the cached external items.
        ciConverter.resolveReferences(externalReferences);

        // Restore any null ci Ids in original and clone
        nullifyReplacedIds(ci, cisWithRewrittenNullId);
        // The clone was read from the source, so it carries the same temporary ids, and the same
        // mapping clears them there too.
        nullifyReplacedIds(clonedCi, cisWithRewrittenNullId);

        return clonedCi;
    }

    @Timed
    public static <T extends ConfigurationItem> List<T> cloneCis(List<T> ciList) {
        // Clones each element independently with cloneCi and keeps list order; an empty list
        // yields an empty list.
        return ciList.stream().map(CiCloneHelper::cloneCi).collect(Collectors.toList());
    }

    private static Map<String, ConfigurationItem> replaceNullIds(ConfigurationItem parentCi) {
        Map<String, ConfigurationItem> replaced = new HashMap<String, ConfigurationItem>();
        CiHelper.getNestedCis(parentCi)
                .stream()
                .filter(ci -> ci.getId() == null)
                .forEach(ci -> {
                            // Random UUIDs keep temporary ids from colliding with real ids or with
                            // each other, which matters because the mapping is keyed by them.
                            String temporaryId = UUID.randomUUID().toString();
                            ci.setId(temporaryId);
                            replaced.put(temporaryId, ci); // replacement is done in list, object reference is same
                        }
                );
        return replaced;
    }

    private static void nullifyReplacedIds(ConfigurationItem parentCi, Map<String, ConfigurationItem> replacedMapping) {
        CiHelper.getNestedCis(parentCi)
                .forEach(ci -> {
                    // Only ids present as keys of the mapping are reset, so items that had real
                    // ids before cloning keep them.
                    if (replacedMapping.containsKey(ci.getId())) {
                        ci.setId(null);
                    }
                });
    }

    /**
     * Read-only Repository over a fixed id-to-item map: exists and read answer from the map, and
     * every mutating or search method throws RuntimeException.
     */
    static class InMemoryRepository implements Repository {

        private Map<String, ConfigurationItem> cis;

        InMemoryRepository(Collection<ConfigurationItem> cis) {
            this.cis = new HashMap<>(cis.size());
            // Items sharing an id overwrite each other, and the last one in iteration order is
            // kept.
            cis.forEach(ci -> this.cis.put(ci.getId(), ci));
        }

        @Override
        public boolean exists(String id) {
            return cis.containsKey(id);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ConfigurationItem> T read(String id) {
            // Returns null for an unknown id; the unchecked cast fails only where the caller
            // assigns the result to an incompatible type.
            return (T) cis.get(id);
        }

        @Override
        public <T extends ConfigurationItem> void create(T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> void update(T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> void createOrUpdate(T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void delete(String... id) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void move(String id, String newId) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void rename(String id, String newName) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> List<T> search(Type type) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }
    }
}
