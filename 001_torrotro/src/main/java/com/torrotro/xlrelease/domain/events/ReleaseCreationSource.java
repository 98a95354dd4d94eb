package com.torrotro.xlrelease.domain.events;

/**
 * How a release or template came about.
 */
public interface ReleaseCreationSource {
}
