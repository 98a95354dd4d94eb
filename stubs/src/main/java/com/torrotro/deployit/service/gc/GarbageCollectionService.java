// Replacement for the platform's repository garbage collection service (the platform library is
// not available).
package com.torrotro.deployit.service.gc;

public interface GarbageCollectionService {

    void runGarbageCollector();
}
