package com.qualetra.sdk.time;

import java.util.Calendar;
import java.util.Date;

public final class CalendarProvider {
    private CalendarProvider() {
    }

    /**
     * The current instant in the default time zone's calendar.
     */
    public static Date now() {
        return Calendar.getInstance().getTime();
    }
}
