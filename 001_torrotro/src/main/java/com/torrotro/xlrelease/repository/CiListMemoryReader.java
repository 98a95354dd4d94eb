/*
 * Steps through a collection of configuration items for the serializer, handing out a new
 * CiMemoryReader for the item under the cursor each time one is requested.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;

import java.util.Collection;
import java.util.Iterator;

public class CiListMemoryReader implements CiListReader {

    private final Iterator<ConfigurationItem> iterator;
    protected ConfigurationItem currentCi;

    public CiListMemoryReader(Collection<ConfigurationItem> cis) {
        this.iterator = cis.iterator();
        currentCi = null;
    }

    @Override
    public boolean hasMoreChildren() {
        return iterator.hasNext();
    }

    @Override
    public void moveIntoChild() {
        // Must run before getCurrentCiReader, since currentCi starts as null; past the end the
        // iterator throws NoSuchElementException, so check hasMoreChildren first.
        currentCi = iterator.next();
    }

    /**
     * Nothing to undo here, because advancing is handled entirely by the iterator.
     */
    @Override
    public void moveOutOfChild() {
    }

    @Override
    public CiReader getCurrentCiReader() {
        return new CiMemoryReader(currentCi);
    }
}
