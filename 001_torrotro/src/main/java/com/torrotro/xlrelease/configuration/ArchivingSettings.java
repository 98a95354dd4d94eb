/*
 * Declares the stored archiving configuration under a fixed id, with each field's default, label
 * and visibility given by Property annotations. Only the release age has a setter, and the other
 * fields are exposed through getters alone. ArchivingSettingsManager reads a fresh instance's
 * values as the starting point for its in-memory settings.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

@Metadata(root = CONFIGURATION, versioned = false)
public class ArchivingSettings extends BaseConfiguration {
    /**
     * ArchivingSettingsManager uses this id both to read the stored settings and to build its
     * default instance.
     */
    public static final String ARCHIVING_SETTINGS_ID = "Configuration/settings/ArchivingSettings";
    public static final int DEFAULT_SEARCH_PAGE_SIZE = 20;
    /**
     * Annotation attributes need compile-time constant strings, so the page size default is
     * repeated as text and must stay equal to DEFAULT_SEARCH_PAGE_SIZE.
     */
    private static final String DEFAULT_SEARCH_PAGE_SIZE_AS_STRING = "20";

    @Property(defaultValue = "0", required = false, label = "Archive completed releases older than")
    private Integer releaseAgeToDeleteFromJcr;

    @Property(defaultValue = "16 * * * * *", required = false, hidden = true, label = "Schedule for the job that checks for releases "
            + "to archive (advanced)")
    private String archivingJobCronSchedule;

    /**
     * This is a primitive boolean, whereas ArchivingSettingsManager keeps its own boxed Boolean
     * copy.
     */
    @Property(defaultValue = "true", required = false, hidden = true, label = "Enable archiving")
    private boolean enabled;

    @Property(defaultValue = DEFAULT_SEARCH_PAGE_SIZE_AS_STRING, required = false, hidden = true, 
            label = "Number of archivable releases to retrieve from the repository in a single search query")
    private Integer searchPageSize;

    /**
     * The run limit reuses the page size text, so it also defaults to 20 seconds. Changing that
     * constant changes both defaults.
     */
    @Property(defaultValue = DEFAULT_SEARCH_PAGE_SIZE_AS_STRING, required = false, hidden = true, 
            label = "Number of seconds that archiving is allowed to run before it is paused until "
            + "the next time it is scheduled")
    private Integer maxSecondsPerRun;

    @Property(defaultValue = "1", required = false, hidden = true, 
            label = "Number of seconds to sleep between archiving individual releases within a single run")
    private Integer sleepSecondsBetweenReleases;

    public Integer getReleaseAgeToDeleteFromJcr() {
        return releaseAgeToDeleteFromJcr;
    }

    public String getArchivingJobCronSchedule() {
        return archivingJobCronSchedule;
    }

    public void setReleaseAgeToDeleteFromJcr(Integer releaseAgeToDeleteFromJcr) {
        this.releaseAgeToDeleteFromJcr = releaseAgeToDeleteFromJcr;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public Integer getSearchPageSize() {
        return searchPageSize;
    }

    public Integer getMaxSecondsPerRun() {
        return maxSecondsPerRun;
    }

    public Integer getSleepSecondsBetweenReleases() {
        return sleepSecondsBetweenReleases;
    }
}
