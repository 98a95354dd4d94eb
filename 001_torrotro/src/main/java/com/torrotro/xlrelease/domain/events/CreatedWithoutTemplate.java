/*
 * A creation source with no fields; its class alone tells the case.
 */
package com.torrotro.xlrelease.domain.events;

public class CreatedWithoutTemplate implements ReleaseCreationSource {
}
