/*
 * Narrows a release list by one search string, keeping a release if its title contains the string
 * or one of its tags equals it, both ignoring case.
 */
package com.torrotro.xlrelease.filters;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.xlrelease.domain.Release;

import java.util.List;

/**
 * A simple release filter wrapping several predicates applied to a Collection of Releases.
 */
public class ReleaseFilter {

    private String searchFilter;

public ReleaseFilter(String searchFilter) {
        this.searchFilter = searchFilter;
        }

private Predicate<Release> matchesTitle = new Predicate<Release>() {
@Override
public boolean apply(Release release) {
        // A null title is read as empty, and the filter is never empty here, so such a release can
        // only match by tag; "prod" matches the title "Production deploy" but not the tag
        // "production".
        return Strings.nullToEmpty(release.getTitle()).toLowerCase().contains(searchFilter.toLowerCase());
        }
        };

private Predicate<Release> matchesTags = new Predicate<Release>() {
@Override
public boolean apply(Release release) {
        for (String tag : release.getTags()) {
        // Tags need full equality, unlike the substring match on titles.
        if (tag.toLowerCase().equals(searchFilter.toLowerCase())) {
        return true;
        }
        }
        return false;
        }
        };

public List<Release> filter(List<Release> releases) {
        // A null or empty filter returns the very list passed in, whereas a filtered call returns
        // a new list.
        if (Strings.isNullOrEmpty(searchFilter)) {
        return releases;
        }

        Predicate<Release> predicate = Predicates.alwaysTrue();
        if (!Strings.isNullOrEmpty(searchFilter)) {
        predicate = Predicates.or(matchesTitle, matchesTags);
        }
        // Collections2.filter gives a live view, and copying it into a new list fixes the result.
        return Lists.newArrayList(Collections2.filter(releases, predicate));
        }
        }
