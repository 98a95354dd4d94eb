/*
 * Converts items to JSON and back with a password-encrypting converter, then fills in the
 * references the converter collected. Each reference is resolved first against the items already
 * read in the current thread's outermost fromJson call, and otherwise by loading the item through
 * read(id). Loading a referenced item can call fromJson again, and the thread-local map lets those
 * nested calls share and add to what has already been read.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.xlrelease.serialization.XlrPasswordEncryptingCiConverter;
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter;
import com.torrotro.xltype.serialization.CiReference;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/**
 * Stored items as the JSON that CiJson2Writer writes (contained items whole, other items as their
 * ids, passwords encrypted), read back with those references resolved against the stored items; a reference to an item
 * that is no longer stored is left out. The items read during one top-level read serve the
 * references among them, so items that refer to each other are read once.
 */
@Component
public class CiStorage {
    /**
     * Null outside a read. The outermost fromJson call creates the map and removes it in finally;
     * nested calls reuse it.
     */
    private static final ThreadLocal<Map<String, ConfigurationItem>> READ = new ThreadLocal<>();

    /**
     * Injected lazily because both repositories take this class in their constructors.
     */
    @Autowired
    @Lazy
    private ReleaseRepository releaseRepository;
    @Autowired
    @Lazy
    private ConfigurationRepository configurationRepository;

    public String toJson(ConfigurationItem ci) {
        CiJson2Writer writer = new CiJson2Writer();
        converter().writeCi(ci, writer);
        return writer.toString();
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T fromJson(String json) {
        // A new converter is made for each call, so getReadCIs and getReferences hold only what
        // this JSON produced.
        ConfigurationItemConverter converter = converter();
        T ci = (T) converter.readCi(CiJson2Reader.create(json));
        Map<String, ConfigurationItem> read = READ.get();
        boolean outer = read == null;
        if (outer) {
            read = new HashMap<>();
            READ.set(read);
        }
        try {
            // Added before resolving, so references among the items of this same JSON resolve
            // without a lookup.
            read.putAll(converter.getReadCIs());
            for (CiReference reference : converter.getReferences()) {
                List<ConfigurationItem> resolved = new ArrayList<>();
                for (String id : reference.getIds()) {
                    ConfigurationItem item = read.containsKey(id) ? read.get(id) : read(id);
                    // An id that nothing answers to is dropped, so the reference can end up
                    // holding fewer items than it has ids.
                    if (item != null) {
                        resolved.add(item);
                    }
                }
                reference.set(resolved);
            }
        } finally {
            if (outer) {
                READ.remove();
            }
        }
        return ci;
    }

    /** Passwords are stored encrypted and stay encrypted when read (see NonDecryptingPasswordEncrypter). */
    private static ConfigurationItemConverter converter() {
        return new XlrPasswordEncryptingCiConverter(new NonDecryptingPasswordEncrypter());
    }

    /**
     * Any stored item by id: a configuration, or a release or an item inside one; null when none
     * is stored.
     */
    public ConfigurationItem read(String id) {
        if (id == null) {
            return null;
        }
        // Ids under the configuration root's name plus a slash go to the configuration table;
        // every other id is looked up as an item inside a release.
        return id.startsWith(CONFIGURATION.getRootNodeName() + "/") ? configurationRepository.find(id) : releaseRepository.findItem(id);
    }
}
