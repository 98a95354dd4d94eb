/*
 * Serves archiving settings in two ways. The release age and the job cron schedule are read from
 * the configuration repository on every call. The enabled flag, page size, run time limit and
 * sleep interval are kept in this bean instead. Those four start from a freshly built
 * ArchivingSettings at construction and change only through the setters, each of which logs the
 * new value. The setters assign fields on this object only and write nothing to the repository.
 */
package com.torrotro.xlrelease.config;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.configuration.ArchivingSettings.ARCHIVING_SETTINGS_ID;

@Component
public class ArchivingSettingsManager {
    private final static Logger logger = LoggerFactory.getLogger(ArchivingSettingsManager.class);

    private ConfigurationRepository configurationRepository;
    private Boolean enabled;
    private Integer searchPageSize;
    private Integer maxSecondsPerRun;
    private Integer sleepSecondsBetweenReleases;

    @Autowired
    public ArchivingSettingsManager(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
        initializeDefaults();
    }
    
    private void initializeDefaults() {
        // The defaults come from a new ArchivingSettings created through its type descriptor under
        // the fixed settings id, not from the repository, so stored values for these four fields
        // are never picked up here.
        ArchivingSettings defaults = Type.valueOf(ArchivingSettings.class).getDescriptor().newInstance(ARCHIVING_SETTINGS_ID);
        enabled = defaults.getEnabled();
        searchPageSize = defaults.getSearchPageSize();
        maxSecondsPerRun = defaults.getMaxSecondsPerRun();
        sleepSecondsBetweenReleases = defaults.getSleepSecondsBetweenReleases();
    }

    public Integer getReleaseAgeToDeleteFromJcr() {
        return getStoredArchivingSettings().getReleaseAgeToDeleteFromJcr();
    }

    public String getArchivingJobCronSchedule() {
        return getStoredArchivingSettings().getArchivingJobCronSchedule();
    }

    public boolean getEnabled() {
        // This unboxes the Boolean field, so a call after setEnabled(null) throws a
        // NullPointerException.
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        logger.info("Setting archiving enabled to be " + enabled);
        this.enabled = enabled;
    }

    public Integer getSearchPageSize() {
        return searchPageSize;
    }

    public void setSearchPageSize(Integer searchPageSize) {
        logger.info("Setting archiving search page size to be " + searchPageSize);
        this.searchPageSize = searchPageSize;
    }

    public Integer getMaxSecondsPerRun() {
        return maxSecondsPerRun;
    }

    public void setMaxSecondsPerRun(Integer maxSecondsPerRun) {
        logger.info("Setting archiving max seconds per run to be " + maxSecondsPerRun);
        this.maxSecondsPerRun = maxSecondsPerRun;
    }

    public Integer getSleepSecondsBetweenReleases() {
        return sleepSecondsBetweenReleases;
    }

    public void setSleepSecondsBetweenReleases(Integer sleepSecondsBetweenReleases) {
        logger.info("Setting archiving sleep seconds between releases to be " + sleepSecondsBetweenReleases);
        this.sleepSecondsBetweenReleases = sleepSecondsBetweenReleases;
    }

    private ArchivingSettings getStoredArchivingSettings() {
        // The repository is read on each call, so saved changes to the release age or cron
        // schedule are seen by the next call without rebuilding this bean.
        return configurationRepository.read(ARCHIVING_SETTINGS_ID);
    }
}
