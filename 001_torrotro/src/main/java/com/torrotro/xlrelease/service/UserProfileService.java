/*
 * Stores user profiles in UserProfileRepository behind an in-memory cache keyed by lower-cased
 * username, and creates profiles on demand from UserDataProvider. Every write goes through
 * validate and a license check that can turn off login once the licensed user count is reached.
 * Each write then invalidates the cached entry so the next read reloads it. Saving a profile also
 * publishes a StartWelcomeReleaseEvent, and batch updates that disallow login disconnect those
 * users' sessions.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.userdata.UserData;
import com.torrotro.xlrelease.userdata.UserDataProvider;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Throwables.propagate;
import static com.torrotro.deployit.booter.local.utils.Strings.isBlank;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static java.util.Arrays.asList;

@Service
public class UserProfileService {

    public static final String ROOT = ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/Users";

    private UserProfileRepository userProfileRepository;
    private UserDataProvider userDataProvider;
    private LicenseService licenseService;
    private SessionService sessionService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public UserProfileService(UserProfileRepository userProfileRepository, UserDataProvider userDataProvider, LicenseService licenseService, SessionService sessionService, XLReleaseEventBus eventBus) {
        this.userProfileRepository = userProfileRepository;
        this.userDataProvider = userDataProvider;
        this.licenseService = licenseService;
        this.sessionService = sessionService;
        this.eventBus = eventBus;
    }

    @Timed
    public List<UserProfile> findAll() {
        return userProfileRepository.findAll();
    }

    @Timed
    public void deleteByUsername(final String username) {
        // Both the delete and the cache eviction use the lower-cased username, so names that
        // differ only in case refer to one profile.
        userProfileRepository.delete(toCanonicalId(username));
        userProfilesCache.invalidate(toCanonicalId(username));

    }

    @Timed
    public int countUserWithLoginAllowed() {
        return userProfileRepository.countUserWithLoginAllowed();
    }

    @Timed
    public List<UserProfile> search(String email, String fullName, Boolean loginAllowed, Long page, Long resultsPerPage) {
        return userProfileRepository.customSearch(email, fullName, loginAllowed, page, resultsPerPage);
    }

    /**
     * Holds up to 10000 entries. Misses are cached as Optional.absent, so an unknown user is not
     * looked up again until its entry is invalidated or evicted. When findById returns several
     * profiles, only the first is used.
     */
    private LoadingCache<String, Optional<UserProfile>> userProfilesCache = CacheBuilder.newBuilder().maximumSize(10000).build(
            new CacheLoader<String, Optional<UserProfile>>() {
                @Override
                public Optional<UserProfile> load(String canonicalId) throws Exception {
                    List<UserProfile> profiles = userProfileRepository.findById(canonicalId);
                    if (profiles.size() > 0) {
                        return Optional.of(profiles.get(0));
                    } else {
                        return Optional.absent();
                    }
                }
            }
    );

    @Timed
    public UserProfile findByUsername(String username) {
        try {
            // A failure inside the loader arrives as ExecutionException and is rethrown unchecked
            // through propagate.
            return userProfilesCache.get(this.toCanonicalId(username)).orNull();
        } catch (ExecutionException e) {
            throw propagate(e);
        }
    }

    @Timed
    public void ensureCreated(String username) {
        getOrCreate(username, true);
    }

    @Timed
    public UserProfile discover(String username) {
        return getOrCreate(username, false);
    }

    private UserProfile getOrCreate(String username, boolean createIfNotFound) {
        // The second findByUsername is served from the cache filled by the first. With no profile,
        // discover returns null for an unknown user. ensureCreated still saves a profile built
        // from whatever UserData holds.
        if (findByUsername(username) != null) {
            return findByUsername(username);
        } else {
            UserData userData = userDataProvider.getUserData(username);
            if (!userData.isFound() && !createIfNotFound) {
                return null;
            }

            // New profiles start with login allowed; save may then revoke it under the license
            // limit.
            UserProfile profile = new UserProfile(username, userData.getEmail(), userData.getFullName(), true);
            save(profile);
            return profile;
        }
    }

    @Timed
    public void save(UserProfile profile) {
        validate(profile);
        revokeLoginAllowedAccordingTo(profile, licenseService.getLicense());
        userProfileRepository.createOrUpdate(profile);
        userProfilesCache.invalidate(profile.getCanonicalId());
        // Published on every save, not only when a profile is first created.
        eventBus.publish(new StartWelcomeReleaseEvent(profile.getName()));
    }

    @Timed
    public void updateProfile(UserProfile... userProfiles) {
        // Every profile is validated before the single repository update, so one invalid profile
        // rejects the whole batch before anything is written.
        for (UserProfile profile : userProfiles) {
            validate(profile);
            revokeLoginAllowedAccordingTo(profile, licenseService.getLicense());
        }
        userProfileRepository.update(asList(userProfiles));
        for (UserProfile profile : userProfiles) {
            userProfilesCache.invalidate(profile.getCanonicalId());
            // Users whose login is now disallowed are disconnected after the write, including
            // those revoked by the license check.
            if (!profile.isLoginAllowed()) {
                sessionService.disconnect(profile.getName());
            }
        }
    }

    /**
     * Only these exact strings and values pass validate; a blank date or time format and a null
     * week start are also accepted.
     */
    public static final List<String> ACCEPTED_DATE_FORMATS = asList("M/d/yy", "dd/MM/yy", "yy/MM/dd");
    public static final List<String> ACCEPTED_TIME_FORMATS = asList("HH:mm", "h:mm a");
    public static final List<Integer> ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS = asList(-1, 0, 1);

    @Timed
    public void validate(UserProfile profile) {
        checkArgument(isBlank(profile.getDateFormat()) || ACCEPTED_DATE_FORMATS.contains(profile.getDateFormat()), "Date format '%s' is not supported", profile.getDateFormat());
        checkArgument(isBlank(profile.getTimeFormat()) || ACCEPTED_TIME_FORMATS.contains(profile.getTimeFormat()), "Time format '%s' is not supported", profile.getTimeFormat());
        checkArgument(profile.getFirstDayOfWeek() == null || ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS.contains(profile.getFirstDayOfWeek()), "Week start value '%s' is not supported", profile.getFirstDayOfWeek());
    }

    @VisibleForTesting
    void revokeLoginAllowedAccordingTo(UserProfile profile, License license) {
        if (!profile.isLoginAllowed()) return;
        String maxNumberOfUsers = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS);
        if (maxNumberOfUsers != null && Integer.parseInt(maxNumberOfUsers) <= countUserWithLoginAllowed()) {
            profile.setLoginAllowed(false);
        }
    }

    @Timed
    public void clearCache() {
        // Drops every cached profile, including cached misses.
        userProfilesCache.invalidateAll();
    }

    private String toCanonicalId(String username) {
        // Lower-cases with the default locale; a null username throws NullPointerException.
        return username.toLowerCase();
    }

}
