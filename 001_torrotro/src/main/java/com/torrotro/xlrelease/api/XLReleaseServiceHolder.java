/*
 * Keeps a static, process-wide registry of API services keyed by serviceName, filled by init and
 * read by the static getters. Each typed getter looks up a fixed key and casts the result. Before
 * init runs, every typed getter returns null and getApiServices returns an empty list.
 */
package com.torrotro.xlrelease.api;

import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlrelease.api.v1.ConfigurationApi;
import com.torrotro.xlrelease.api.v1.PhaseApi;
import com.torrotro.xlrelease.api.v1.ReleaseApi;
import com.torrotro.xlrelease.api.v1.TaskApi;
import com.torrotro.xlrelease.api.v1.TemplateApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class XLReleaseServiceHolder {

    private static Map<String, ? extends ApiService> apiServiceMap = Collections.emptyMap();

    private XLReleaseServiceHolder() {}

    public static void init(List<? extends ApiService> apiServiceList) {
        // Collectors.toMap throws IllegalStateException if two services share a name. Each call
        // replaces the whole map rather than merging into it.
        apiServiceMap = apiServiceList.stream().collect(Collectors.toMap(ApiService::serviceName, Function.identity()));
    }

    public static List<? extends ApiService> getApiServices() {
        // Returns a new list, so changes made by callers do not reach the registry.
        return new ArrayList<>(apiServiceMap.values());
    }

    public static Object getRepositoryService() {
        throw new IllegalStateException("RepositoryService was removed together with Jackrabbit backend in XL Release 7.5.0, please use public API of XL Release");
    }

    @PublicApiMember
    public static TaskApi getTaskApi() {
        // Null if nothing is registered under taskApi; the cast throws ClassCastException if the
        // service under that key is not a TaskApi. The getters below follow the same pattern.
        return (TaskApi)apiServiceMap.get("taskApi");
    }

    @PublicApiMember
    public static PhaseApi getPhaseApi() {
        return (PhaseApi)apiServiceMap.get("phaseApi");
    }

    @PublicApiMember
    public static ReleaseApi getReleaseApi() {
        return (ReleaseApi)apiServiceMap.get("releaseApi");
    }

    @PublicApiMember
    public static TemplateApi getTemplateApi() {
        return (TemplateApi)apiServiceMap.get("templateApi");
    }

    @PublicApiMember
    public static ConfigurationApi getConfigurationApi() {
        return (ConfigurationApi)apiServiceMap.get("configurationApi");
    }

}
