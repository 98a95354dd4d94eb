/*
 * Scales an integer duration by 1000 for the view and back, truncating remainders, so 1500 becomes
 * 1.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.primitives.Ints;

public class DurationViewConverter {
    public static Long toDurationView(Integer duration) {
        return duration != null ? (long) duration * 1000 : null;
    }

    public static Integer fromDurationView(Long duration) {
        // Guava's checkedCast throws IllegalArgumentException when the quotient exceeds int range;
        // null passes through.
        return duration != null ? Ints.checkedCast(duration / 1000) : null;
    }
}
