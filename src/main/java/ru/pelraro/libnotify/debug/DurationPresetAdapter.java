/*
 * Supplies the relative time offsets shown in a single-choice dialog and turns a chosen entry back
 * into milliseconds. The constructor fills the list with negative offsets first and positive ones
 * after, and parseDuration reads either form back, returning null for anything it cannot parse.
 */
package ru.pelraro.libnotify.debug;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

public final class DurationPresetAdapter extends ArrayAdapter<String> {

    private static final String[] PRESETS = new String[]{
            "1 min", "5 min", "30 min", "1 hour", "6 hours", "12 hours",
            "1 day", "2 days", "3 day", "1 week", "2 weeks",
            "1 month", "2 months", "3 months", "6 months", "1 year"
    };

    public DurationPresetAdapter(@NonNull Context context) {
        super(context, android.R.layout.select_dialog_singlechoice);

        // Negative entries come first, from "-1 min" up to "-1 year", then positive ones from "1
        // year" down to "1 min".
        for (int i = 0; i < PRESETS.length; i++) {
            this.add("-" + PRESETS[i]);
        }
        for (int i = PRESETS.length - 1; i >= 0; i--) {
            this.add(PRESETS[i]);
        }
    }

    /**
     * @param text preset such as "5 min", optionally prefixed with "-"
     * @return duration in milliseconds, or null if the text is not a preset
     */
    public static Long parseDuration(String text) {
        if (text == null) {
            return null;
        }

        // The text must be exactly a count and a unit separated by one space; any other word count
        // returns null.
        String[] words = text.split(" ");
        if (words.length != 2) {
            return null;
        }
        try {
            // A leading "-" parses as a negative count, so "-5 min" yields -300000.
            long count = Long.parseLong(words[0]);
            // Units are matched by substring, so plural forms such as "hours" or "days" match the
            // same branch.
            if (words[1].contains("min")) {
                return count * 60 * 1000;
            }
            if (words[1].contains("hour")) {
                return count * 60 * 60 * 1000;
            }
            if (words[1].contains("day")) {
                return count * 24 * 60 * 60 * 1000;
            }
            if (words[1].contains("week")) {
                return count * 7 * 24 * 60 * 60 * 1000;
            }
            if (words[1].contains("month")) {
                // a month is counted as 31 days
                return count * 31 * 24 * 60 * 60 * 1000;
            }
            // The count is a long on the left of each product, so "1 year" gives 31536000000
            // without int overflow.
            if (words[1].contains("year")) {
                // a year is counted as 365 days
                return count * 365 * 24 * 60 * 60 * 1000;
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        // Reached for an unknown unit or a count that is not a whole number.
        return null;
    }
}
