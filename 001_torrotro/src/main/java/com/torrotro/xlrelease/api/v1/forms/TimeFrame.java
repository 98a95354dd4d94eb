/*
 * Turns a named reporting period into a start and end time in epoch milliseconds. The fixed
 * periods ignore their arguments and count back from the current moment, so each call gives a
 * slightly later window; RANGE uses the supplied dates instead.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.Date;

import org.joda.time.DateTime;

@PublicApiRef
public enum TimeFrame {
    LAST_MONTH {
        public long getStartDate(Date from){
            // Joda's minusMonths keeps the day of month where possible and clamps at month end, so
            // from the 31st of a month it lands on the last day of a shorter month.
            return new DateTime().minusMonths(1).getMillis();
        }

        public long getEndDate(Date to){
            return new Date().getTime();
        }
    },
    LAST_THREE_MONTHS {
        public long getStartDate(Date from){
            return new DateTime().minusMonths(3).getMillis();
        }

        public long getEndDate(Date to){
            return new Date().getTime();
        }
   },
    LAST_SIX_MONTHS {
        public long getStartDate(Date from){
            return new DateTime().minusMonths(6).getMillis();
        }

        public long getEndDate(Date to){
            return new Date().getTime();
        }
    },
    LAST_YEAR {
        public long getStartDate(Date from) {
            return new DateTime().minusYears(1).getMillis();
        }

        public long getEndDate(Date to) {
            return new Date().getTime();
        }
    },
    RANGE {
        public long getStartDate(Date from) {
            // A null start means the epoch (0), leaving the range open at its start; a null end
            // falls back to now.
            return from != null ? from.getTime() : 0;
        }

        public long getEndDate(Date to) {
            return to != null ? to.getTime() : new Date().getTime();
        }
    };

    public abstract long getStartDate(Date from);
    public abstract long getEndDate(Date to);

    /**
     * Name of LAST_SIX_MONTHS, usable with valueOf.
     */
    public static final String DEFAULT_TIME_FRAME = "LAST_SIX_MONTHS";
}
