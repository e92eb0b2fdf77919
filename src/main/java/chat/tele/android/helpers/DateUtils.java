package chat.tele.android.helpers;

import android.content.Context;

import chat.tele.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date parsing and formatting helpers. Every parser and formatter here works in UTC.
 */
public class DateUtils {

    public enum DateUnits {
        DAYS, HOURS, MINUTES, SECONDS, MILLISECONDS, TimeUnit
    }
    public static final String DATETIME_FORMAT_PATTERN_1 = "yyyy-MM-dd HH:mm:ss";
    private static final String DATETIME_FORMAT_PATTERN_2 = "dd/MM/yyyy HH:mm:ss";

    private static final String DATE_FORMAT_PATTERN_1 = "yyyy-MM-dd";

    private static final String DATE_FORMAT_PATTERN_2 = "dd/MM/yyyy";

    private static final String TIME_FORMAT_PATTERN = "HH:mm";

    /**
     * Find out if date is dateTime.
     *
     * @param dateString Date.
     * @return result.
     */
    private static boolean isDateTime(String dateString) {

        // Any space marks a date-time. For example, "yyyy-MM-dd HH:mm:ss" splits into two parts.
        return dateString != null && dateString.split(" ").length > 1;
    }

    /**
     * Get value of date patern
     *
     * @param date Date.
     * @return date pattern.
     */
    private static String getDatePattern(String date) {

        // A space selects a time pattern and a slash selects day-first order. Null falls back to
        // DATE_FORMAT_PATTERN_1, but parsing is then skipped.
        return (isDateTime(date) ?
                (date.contains("/") ? DATETIME_FORMAT_PATTERN_2 : DATETIME_FORMAT_PATTERN_1) :
                (date != null && date.contains("/") ? DATE_FORMAT_PATTERN_2 : DATE_FORMAT_PATTERN_1));
    }

    /**
     * Format a date to string. The date format pattern is
     * <p>
     * <code>yyyy-MM-dd HH:mm:ss</code>
     * <p>
     *
     * @param date   The date to be formatted.
     * @param locale Locale.
     * @return the date string in specified format.
     */
    public static String formatDate(Date date, Locale locale) {

        SimpleDateFormat iso8601Format = new SimpleDateFormat(DATETIME_FORMAT_PATTERN_1, locale);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return iso8601Format.format(date);
    }

    /**
     * Format a date to string. The date format pattern is
     * <p>
     * <code>yyyy-MM-dd</code>
     * <p>
     *
     * @param date The date to be formatted.
     * @return the date string in specified format.
     */
    public static String formatDateOnly(Date date) {

        SimpleDateFormat iso8601Format = new SimpleDateFormat(DATE_FORMAT_PATTERN_1, Locale.ENGLISH);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return iso8601Format.format(date);
    }

    /**
     * Format a date to string. The date format pattern is
     * <p>
     * <code>HH:mm</code>
     * <p>
     *
     * @param date The date to be formatted.
     * @return the date string in specified format.
     */
    public static String formatTimeOnly(Date date) {

        SimpleDateFormat iso8601Format = new SimpleDateFormat(TIME_FORMAT_PATTERN, Locale.ENGLISH);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return iso8601Format.format(date);
    }

    /**
     * Format a date to string. The date format pattern is
     * <p>
     * <code>yyyy-MM-dd HH:mm:ss</code>
     * <p>
     *
     * @param date The date to be formatted.
     * @return the date string in specified format.
     */
    public static String formatDate(Date date) {

        return DateUtils.formatDate(date, Locale.getDefault());
    }

    /**
     * Parse string to date.
     *
     * @param dateString Date to be parsed.
     * @param locale     Locale.
     * @return Date object.
     */
    public static Date formatDate(String dateString, Locale locale) {

        // Returns null for null input or for text that does not match the chosen pattern. A
        // ParseException is only printed.
        SimpleDateFormat iso8601Format = new SimpleDateFormat(getDatePattern(dateString), locale);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        try {

            if (dateString != null) {
                date = iso8601Format.parse(dateString);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Parse string to date.
     *
     * @param dateString Date to be parsed.
     * @return Date object.
     */
    public static Date formatDate(String dateString) {

        return formatDate(dateString, Locale.getDefault());
    }

    /**
     * Format a date to string. The date format pattern is
     * <p>
     * <code>d MMM yyyy</code>
     * <p>
     *
     * @param date The date to be formatted.
     * @return the date string in specified format.
     */
    public static String formatLocalized(String date, Locale locale) {

        // d is null when the string cannot be parsed, so callers must pass parseable text.
        Date d = formatDate(date, locale);
        String dateFormatPattern = "d MMM yyyy";

        SimpleDateFormat iso8601Format = new SimpleDateFormat(dateFormatPattern, locale);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return iso8601Format.format(d);
    }

    /**
     * Format a date to string. The date format pattern is
     * <p>
     * <code>d MMM yyyy</code>
     * <p>
     *
     * @param date The date to be formatted.
     * @return the date string in specified format.
     */
    public static String formatLocalized(Date date, Locale locale) {

        // The Date goes through the default-locale "yyyy-MM-dd HH:mm:ss" string, so both overloads
        // share one parse path.
        return formatLocalized(formatDate(date), locale);
    }


    /**
     * Format a date to string. The date format pattern is
     * <p>
     * <code>d MMM yyyy</code>
     * <p>
     *
     * @param date The date to be formatted.
     * @return the date string in specified format.
     */
    public static String formatLocalized(String date) {

        return formatLocalized(date, Locale.getDefault());
    }

    /**
     * Format a date to string. The date format pattern is
     * <p>
     * <code>d MMM yyyy</code>
     * <p>
     *
     * @param date The date to be formatted.
     * @return the date string in specified format.
     */
    public static String formatLocalized(Date date) {

        return formatLocalized(date, Locale.getDefault());
    }

    /**
     * Get difference between two dates.
     *
     * @param firstDate  Date one.
     * @param secondDate Date two.
     * @param dateUnits  Units.
     * @return diff.
     */
    public static int getDateDiff(Date firstDate, Date secondDate, DateUnits dateUnits) {

        // Either date being null yields 0.
        int diff = 0;

        if (firstDate != null && secondDate != null) {

            // The result is positive when firstDate is later than secondDate.
            long diffInMillis = firstDate.getTime() - secondDate.getTime();

            // HOURS is the remainder after whole days (0–23) and MINUTES the remainder after whole
            // hours (0–59). SECONDS is the full total. Example: 90,061,000 ms gives DAYS 1, HOURS
            // 1, MINUTES 1 and SECONDS 90061.
            int days = (int) TimeUnit.MILLISECONDS.toDays(diffInMillis);
            int hours = (int) (TimeUnit.MILLISECONDS.toHours(diffInMillis) - TimeUnit.DAYS.toHours(days));
            int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(diffInMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diffInMillis)));
            int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(diffInMillis));

            switch (dateUnits) {

                case DAYS:
                    diff = days;
                    break;

                case HOURS:
                    diff = hours;
                    break;

                case MINUTES:
                    diff = minutes;
                    break;

                case SECONDS:
                    diff = seconds;
                    break;

                default:
                    // MILLISECONDS and TimeUnit land here. An int holds millisecond differences
                    // only up to about 24.8 days.
                    diff = (int) diffInMillis;
                    break;
            }
        }

        return diff;
    }

    /**
     * Get time ago string.
     *
     * @param context Context.
     * @param date    Date.
     * @return Date relative orders.
     */
    public static String getTimeAgo(Context context, Date date) {

        String timeAgo;
        Calendar c;
        Calendar cd;

        // Total seconds since the date. A null or future date gives 0 or less, which shows as
        // "now".
        double timeInSeconds = getDateDiff(new Date(), date, DateUtils.DateUnits.SECONDS);
        double timeInMinutes = timeInSeconds / 60;
        double timeInHours = timeInMinutes / 60;
        double timeInDays = timeInHours / 24;

        // Each band rounds its own unit. Example: 100 s is 1.67 minutes, which shows as 2 minutes.
        if (timeInSeconds <= 0) {

            timeAgo = context.getString(R.string.time_ago_now);

        } else if (timeInSeconds < 45) {

            timeAgo = context.getString(R.string.time_ago_seconds, Math.round(timeInSeconds));

        } else if (timeInSeconds < 90) {

            timeAgo = context.getString(R.string.time_ago_minute, 1);

        } else if (timeInMinutes < 45) {

            timeAgo = context.getString(R.string.time_ago_minutes, Math.round(timeInMinutes));

        } else if (timeInMinutes < 90) {

            timeAgo = context.getString(R.string.time_ago_hour, 1);

        } else if (timeInHours < 24) {

            timeAgo = context.getString(R.string.time_ago_hours, Math.round(timeInHours));

        } else if (timeInHours < 42) {

            // Between 24 and 42 hours, "yesterday" is shown only if the date falls on the previous
            // calendar day in the default time zone. Otherwise the absolute date is shown.
            c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -1);

            cd = Calendar.getInstance();
            cd.setTime(date);

            if (c.get(Calendar.YEAR) == cd.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == cd.get(Calendar.DAY_OF_YEAR)) {

                timeAgo = context.getString(R.string.time_ago_yesterday_at, String.format(Locale.getDefault(), "%02d:%02d", cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE)));

            } else {

                timeAgo = DateUtils.formatLocalized(date);
            }

        } else if (timeInDays < 30) {

            // Example: 42 hours is 1.75 days, which rounds to 2.
            timeAgo = context.getString(R.string.time_ago_days, Math.round(timeInDays));

        } else if (timeInDays < 45) {

            timeAgo = context.getString(R.string.time_ago_month, 1);

        } else if (timeInDays < 365) {

            // A month is taken as 30 days. Example: 200 days rounds 6.67 to 7.
            timeAgo = context.getString(R.string.time_ago_months, Math.round(timeInDays / 30));

        } else {

            timeAgo = DateUtils.formatLocalized(date);
        }

        return timeAgo;
    }

    /**
     * Get time ago string.
     *
     * @param date Date string.
     * @return Date relative orders.
     */
    public static String getTimeAgo(Context context, String date) {

        // A string that cannot be parsed becomes a null date and shows as "now".
        return getTimeAgo(context, formatDate(date));
    }
}
