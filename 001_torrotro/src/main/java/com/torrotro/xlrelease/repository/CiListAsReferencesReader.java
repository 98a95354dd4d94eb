/*
 * Wraps each current item in a reader that reports itself as a reference carrying only the item's
 * id, so the converter links to the existing item by id rather than reading its properties.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiReader;

import java.util.Collection;

/**
 * Feeds a collection of CIs to the converter as references to their ids, so the copy points at the
 * same items instead of cloning them.
 */
public class CiListAsReferencesReader extends CiListMemoryReader {

    public CiListAsReferencesReader(Collection<ConfigurationItem> cis) {
        super(cis);
    }

    @Override
    public CiReader getCurrentCiReader() {
        return new CiMemoryReader(currentCi) {
            @Override
            public boolean isCiReference() {
                return true;
            }

            @Override
            public String getCiReference() {
                return ci.getId();
            }
        };
    }
}
