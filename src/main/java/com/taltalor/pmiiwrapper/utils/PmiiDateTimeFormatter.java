/*
 * Reads the ISO date and time texts PmiiApi writes. A time with an offset is turned into this
 * machine's local time; one without is taken as local already.
 */
package com.taltalor.pmiiwrapper.utils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

public class PmiiDateTimeFormatter {

    /** Throws DateTimeParseException for text that is not an ISO date and time. */
    public static LocalDateTime getDateTimeFromIso(String isoDateTime) {
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(isoDateTime);
        if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
            return OffsetDateTime.from(parsed).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        }
        return LocalDateTime.from(parsed);
    }
}
