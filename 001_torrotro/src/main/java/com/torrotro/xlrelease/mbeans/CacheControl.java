/*
 * Exposes cache maintenance as JMX operations under the object name set in @ManagedResource. Three
 * operations clear the user-profile, user-data and report caches through their services. The
 * others work across every injected Spring CacheManager to list cache names, clear a cache by name
 * or read Guava statistics. cacheManagers starts as an empty list and is replaced by setter
 * injection when managers exist, so those operations then act on no caches.
 */
package com.torrotro.xlrelease.mbeans;

import com.google.common.cache.CacheStats;
import com.torrotro.xlrelease.service.ReportServiceCache;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.userdata.UserDataProvider;
import com.torrotro.xlrelease.userdata.UserDataProviderCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.guava.GuavaCache;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource(objectName = "com.torrotro.xlrelease.settings:name=CacheControl", description = "Cache control")
@Component
public class CacheControl {

    private UserProfileService userProfileService;
    private UserDataProvider userDataProvider;
    private ReportServiceCache reportServiceCache;
    private List<? extends CacheManager> cacheManagers = Collections.emptyList();

@Autowired
public CacheControl(
        UserProfileService userProfileService,
        UserDataProvider userDataProvider,
        ReportServiceCache reportServiceCache) {

        this.userProfileService = userProfileService;
        this.userDataProvider = userDataProvider;
        this.reportServiceCache = reportServiceCache;
        }

// not called when no cache managers are defined; the list then stays empty
@Autowired(required = false)
public void setCacheManagers(List<? extends CacheManager> cacheManagers) {
        this.cacheManagers = cacheManagers;
        }

@ManagedOperation(description = "Clear user profiles cache")
public void clearUserProfilesCache() {
        userProfileService.clearCache();
        }

@ManagedOperation(description = "Clear user data cache")
public void clearUserDataCache() {
        // Only the caching provider has a cache to clear; any other UserDataProvider makes this a
        // no-op.
        if (userDataProvider instanceof UserDataProviderCache) {
        ((UserDataProviderCache) userDataProvider).clearCache();
        }
        }

@ManagedOperation(description = "Clear reports cache")
public void clearReportsCache() {
    reportServiceCache.clearCache();
}

@ManagedOperation(description = "List caches")
public List<String> listCaches() {
        // Names from all managers are concatenated, so a name held by two managers appears twice.
        return cacheManagers.stream().flatMap(manager -> manager.getCacheNames().stream()).collect(Collectors.toList());
        }

@ManagedOperation(description = "Clear named cache")
public void clearCache(String cacheName) {
        // Clears the named cache in every manager that has one; an unknown name does nothing.
        cacheManagers.stream().forEach(manager -> {
final Cache cache = manager.getCache(cacheName);
        if (null != cache) {
        cache.clear();
        }
        });
        }

// Fetches stats from Guava cache only
@ManagedOperation(description = "Fetch named cache statistics")
public List<HashMap<String, String>> cacheStats(String cacheName) {
        // Returns one map per manager, in manager order, and the map is empty for a manager
        // without the name or with a non-Guava cache; with two managers where only the second
        // holds a Guava cache "reports", the result is [{}, {hitCount=..., ...}].
        return cacheManagers.stream().map(manager -> {
final HashMap<String, String> stats = new HashMap<>();
        if (manager.getCacheNames().contains(cacheName)) {
final Cache cache = manager.getCache(cacheName);
        if (cache instanceof GuavaCache) {
final GuavaCache guavaCache = (GuavaCache) cache;
final CacheStats guavaCacheStats = guavaCache.getNativeCache().stats();

        // Values are stringified Guava stats: 3 hits in 4 requests give hitRate "0.75",
        // averageLoadPenalty is in nanoseconds, and hitRate is "1.0" when there were no requests.
        stats.put("averageLoadPenalty", String.valueOf(guavaCacheStats.averageLoadPenalty()));
        stats.put("evictionCount", String.valueOf(guavaCacheStats.evictionCount()));
        stats.put("hitCount", String.valueOf(guavaCacheStats.hitCount()));
        stats.put("hitRate", String.valueOf(guavaCacheStats.hitRate()));
        stats.put("requestCount", String.valueOf(guavaCacheStats.requestCount()));
        }
        }
        return stats;
        }).collect(Collectors.toList());
        }
}
