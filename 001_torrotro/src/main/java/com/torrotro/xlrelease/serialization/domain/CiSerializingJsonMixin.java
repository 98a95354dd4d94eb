/*
 * Jackson mix-in: types it is registered for are written with `CiSerializer` and read with
 * `CiDeserializer`.
 */
package com.torrotro.xlrelease.serialization.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.CiDeserializer;
import com.torrotro.deployit.plumbing.CiSerializer;

@JsonDeserialize(using = CiDeserializer.class)
@JsonSerialize(using = CiSerializer.class)
public interface CiSerializingJsonMixin {
}
