/*
 * Carries a trigger's name, variables and tags next to the properties it inherits, reads and
 * writes its id through the DomainId serializer and deserializer, and checks its periodicity
 * property.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.ReleaseTrigger.PollType;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

import org.springframework.scheduling.support.CronSequenceGenerator;

/**
 * A trigger of a template as its properties, with the template's variables holding the values of
 * the releases it creates, and its tags.
 */
public class ReleaseTriggerView extends BaseConfigurationItemView {
    private String name;
    /**
     * Both lists start empty, so a view built without these setters writes empty lists rather than
     * null.
     */
    private List<Variable> variables = new ArrayList<>();
    private List<String> tags = new ArrayList<>();

    /** A cron expression for the CRON poll type, else a whole number of seconds above zero. */
    public boolean hasValidPeriodicity() {
        Object periodicity = getProperty("periodicity");
        // A missing periodicity fails whatever the poll type.
        if (periodicity == null) {
            return false;
        }
        // String.valueOf turns a missing pollType into the text null, which never equals CRON's
        // name, so such a trigger gets the seconds check.
        if (PollType.CRON.name().equals(String.valueOf(getProperty("pollType")))) {
            return CronSequenceGenerator.isValidExpression(periodicity.toString());
        }
        // The whole string must match: optional leading zeros, then one to nine digits starting
        // with 1 to 9. So 30 and 0030 pass, while 0, -5, 1.5 and 1000000000 fail.
        return periodicity.toString().matches("0*[1-9]\\d{0,8}");
    }

    /**
     * Overridden only to attach the id serializer; the value comes from the superclass unchanged.
     */
    @Override
    @JsonSerialize(using = DomainIdSerializer.class)
    public String getId() {
        return super.getId();
    }

    @Override
    @JsonDeserialize(using = DomainIdDeserializer.class)
    public void setId(String id) {
        super.setId(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
