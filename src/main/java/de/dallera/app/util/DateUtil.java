/*
 * Provides time conversions and date helpers on top of Android's DateUtils, with each public
 * static method delegating to the Companion instance. The conversions multiply by SECOND (60) and
 * MILLI (1000), then cast to long. The date helpers work in the device's default time zone through
 * Calendar.
 */
package de.dallera.app.util;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateUtil extends DateUtils {
    private final static int MILLI = 1000;

    public static final class Companion {
        /*
         * Constructors
         */

        private Companion() {
            super();
        }

        /*
         * Public Methods
         */

        public final long minutesToMillis(double minutes) {
            // For example, 1.5 minutes gives 60 * 1.5 * 1000 = 90000. The cast to long drops any
            // fraction, so 0.00001 minutes gives 0.
            return (long) (SECOND * minutes * MILLI);
        }

        public final long hoursToMillis(double hours) {
            // SECOND serves twice here, as sixty minutes per hour and sixty seconds per minute, so
            // 2 hours gives 2 * 60 * 60 * 1000 = 7200000.
            return (long) (hours * SECOND * SECOND * MILLI);
        }

        public final long secondsToMillis(double seconds) {
            return (long) (seconds * MILLI);
        }

        public final boolean wasYesterday(long timestamp) {
            GregorianCalendar countedDay = new GregorianCalendar();
            countedDay.setTimeInMillis(timestamp);
            final int year1 = countedDay.get(GregorianCalendar.YEAR);
            final int month1 = countedDay.get(GregorianCalendar.MONTH);
            final int day1 = countedDay.get(GregorianCalendar.DAY_OF_MONTH);

            long nowMillis = System.currentTimeMillis();
            // Yesterday means the calendar day containing the moment exactly 24 hours before now,
            // so timestamps from early and late on that day both return true.
            long yesterdayMillis = nowMillis - hoursToMillis(24);
            GregorianCalendar yesterday = new GregorianCalendar();
            yesterday.setTimeInMillis(yesterdayMillis);
            final int year2 = yesterday.get(GregorianCalendar.YEAR);
            final int month2 = yesterday.get(GregorianCalendar.MONTH);
            final int day2 = yesterday.get(GregorianCalendar.DAY_OF_MONTH);

            return (year1 == year2) && (month1 == month2) && (day1 == day2);
        }

        public final Date removeTime(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // HOUR_OF_DAY clears the 24-hour field, so 15:30 and 03:30 on the same day both become
            // 00:00.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Date time = cal.getTime();

            return time;
        }

        public final Date addTime(Date date, long milliSeconds) {
            long millis = date.getTime() + milliSeconds;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);

            Date time = cal.getTime();

            return time;
        }

        public final Date subtractTime(Date date, long milliSeconds) {
            // Reuses addTime with the negated amount, so subtracting 1000 ms from 10:00:01 gives
            // 10:00:00.
            return addTime(date, -milliSeconds);
        }
    }

    public static final int SECOND = 60;
    private static final int MINUTE = 60;
    public static final Companion Companion = new Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static long minutesToMillis(double minutes) {
        return Companion.minutesToMillis(minutes);
    }

    public static long hoursToMillis(double hours) {
        return Companion.hoursToMillis(hours);
    }

    public static long secondsToMillis(double seconds) {
        return Companion.secondsToMillis(seconds);
    }

    public static boolean wasYesterday(long timestamp) {
        return Companion.wasYesterday(timestamp);
    }

    public static Date subtractTime(Date date, long milliSeconds) {
        return Companion.subtractTime(date, milliSeconds);
    }

}
