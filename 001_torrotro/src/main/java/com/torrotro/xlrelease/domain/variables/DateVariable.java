/*
 * A variable that holds a java.util.Date, filled from several input kinds and printed as ISO 8601.
 * setUntypedValue picks a conversion by the input's runtime type. getEmptyValue is null, which
 * matches what empty text stores.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

@Metadata(description = "A date variable")
public class DateVariable extends Variable<Date> {

    @Property(required = false)
    private Date value;

    @Override
    public Date getValue() {
        return value;
    }

    @Override
    public void setValue(Date value) {
        this.value = value;
    }

    /** Takes a date, epoch milliseconds or ISO 8601 text; empty text clears the value. */
    @Override
    public void setUntypedValue(Object value) {
        if (value == null || value instanceof Date) {
            // Casting null is allowed, so this one branch covers both clearing the value and
            // storing a Date directly.
            this.value = (Date) value;
        } else if (value instanceof Number) {
            this.value = new Date(((Number) value).longValue());
        } else if (value instanceof DateTime) {
            this.value = ((DateTime) value).toDate();
        } else if (value instanceof String) {
            // Text that does not parse makes Joda throw IllegalArgumentException, the same
            // exception type the last branch throws.
            this.value = ((String) value).isEmpty() ? null : ISODateTimeFormat.dateTimeParser().parseDateTime((String) value).toDate();
        } else {
            throw new IllegalArgumentException(String.format("A %s value cannot be stored in a date variable", value.getClass().getSimpleName()));
        }
    }

    @Override
    public Date getEmptyValue() {
        return null;
    }

    /** ISO 8601 text, empty when there is no value. */
    @Override
    public String getValueAsString() {
        // new DateTime(value) uses the JVM's default time zone, so the printed text carries that
        // zone's offset along with milliseconds.
        return value == null ? "" : ISODateTimeFormat.dateTime().print(new DateTime(value));
    }
}
