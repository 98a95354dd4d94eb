// Replacement for the platform's date adapter (the platform library is not available): dates as
// ISO 8601 text with milliseconds and offset, e.g. 2017-03-01T10:15:00.000+01:00.
package com.torrotro.xltype.serialization.xstream;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeAdapter {

    public String marshal(DateTime dateTime) {
        return ISODateTimeFormat.dateTime().print(dateTime);
    }

    public DateTime unmarshal(String text) {
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
    }
}
