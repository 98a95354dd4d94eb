/*
 * A creation source with no fields; its class alone marks the case.
 */
package com.torrotro.xlrelease.domain.events;

public class Imported implements ReleaseCreationSource {
}
