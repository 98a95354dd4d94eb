/*
 * Satisfies GarbageCollectionService with a runGarbageCollector that performs no work.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.service.gc.GarbageCollectionService;

public class XlrGarbageCollectionService implements GarbageCollectionService {
    @Override
    public void runGarbageCollector() {

    }
}
