/*
 * Declares one accessor that returns a map of string keys to arbitrary values; implementers decide
 * what it holds.
 */
package com.torrotro.xlrelease.domain;

import java.util.Map;

/** An item that carries data computed for it (such as effective security), kept apart from its properties. */
public interface CiWithInternalMetadata {

    Map<String, Object> get$metadata();
}
