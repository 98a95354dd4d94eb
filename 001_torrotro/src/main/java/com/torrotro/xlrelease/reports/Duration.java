/*
 * Measures the time elapsed between two Joda-Time instants.
 */
package com.torrotro.xlrelease.reports;

import org.joda.time.DateTime;

public class Duration {

    private DateTime startDate;
    private DateTime endDate;

    public Duration(DateTime startDate, DateTime endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * End minus start in milliseconds: start 1000 and end 4000 give 3000, while an end before the
     * start yields a negative value.
     */
    public long compute() {
        return this.endDate.getMillis() - this.startDate.getMillis();
    }
}
