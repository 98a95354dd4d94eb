/*
 * Describes a move of one item from a position in one container to a position in another: origin
 * index and container, then target index and container. The container ids pass through the domain
 * id serializer and deserializer in JSON, while the indexes travel as plain numbers. The setters
 * and the implicit no-arg constructor let the object be filled field by field. It is Serializable,
 * so it can also be passed through Java serialization.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;

import java.io.Serializable;

public class MovementIndexes implements Serializable {
    /**
     * Boxed Integer rather than int, so an index that was never supplied stays null instead of
     * reading as 0.
     */
    private Integer originIndex;
    private Integer targetIndex;
    /**
     * Like the target container id below, it is converted by the domain id serializer and
     * deserializer on every JSON write and read.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String originContainerId;
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String targetContainerId;

    public Integer getOriginIndex() {
        return originIndex;
    }

    public void setOriginIndex(Integer originIndex) {
        this.originIndex = originIndex;
    }

    public Integer getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(Integer targetIndex) {
        this.targetIndex = targetIndex;
    }

    public String getOriginContainerId() {
        return originContainerId;
    }

    public void setOriginContainerId(String originContainerId) {
        this.originContainerId = originContainerId;
    }

    public String getTargetContainerId() {
        return targetContainerId;
    }

    public void setTargetContainerId(String targetContainerId) {
        this.targetContainerId = targetContainerId;
    }
}
