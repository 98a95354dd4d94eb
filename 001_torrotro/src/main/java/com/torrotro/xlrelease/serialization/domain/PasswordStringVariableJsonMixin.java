/*
 * Jackson mix-in that makes the target's `value` field serialize with `PasswordSerializer` and
 * deserialize with `PasswordDeserializer`. Only the field annotation matters.
 */
package com.torrotro.xlrelease.serialization.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.PasswordDeserializer;
import com.torrotro.deployit.plumbing.PasswordSerializer;

public abstract class PasswordStringVariableJsonMixin {
    @JsonSerialize(using = PasswordSerializer.class)
    @JsonDeserialize(using = PasswordDeserializer.class)
    private String value;
}
