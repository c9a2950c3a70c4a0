package time;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Date formats for the ad exchange's URL macros.
 */
public final class DateFormats {
    /** ISO 8601, for the VAST [TIMESTAMP] macro: 2024-05-01T13:45:00.000 */
    public static final DateTimeFormatter DATE_TIME = ISODateTimeFormat.dateHourMinuteSecondMillis();
}
