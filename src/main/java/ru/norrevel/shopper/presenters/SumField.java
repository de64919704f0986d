/*
 * Validates a money sum that may contain one dot and a fraction, and can reformat it to show at
 * least two fraction digits.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;

final class SumField extends Field {

    @NonNull
    private final static Pattern PATTERN = Pattern.compile("^[0-9]+[.]?[0-9]*$");
    @NonNull
    private final static NumberFormat NUMBER_FORMAT_WO_FRACTION;
    @NonNull
    private final static NumberFormat NUMBER_FORMAT_WITH_FRACTION;

    static {

        final DecimalFormat numberFormatWoFraction = new DecimalFormat();

        // Root-locale symbols make the dot the decimal separator, a grouping size of 0 keeps
        // thousands separators out, and BigDecimal parsing keeps the typed digits exact.
        numberFormatWoFraction.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
        numberFormatWoFraction.setMaximumFractionDigits(Integer.MAX_VALUE);
        numberFormatWoFraction.setGroupingSize(0);
        numberFormatWoFraction.setParseBigDecimal(true);

        NUMBER_FORMAT_WO_FRACTION = numberFormatWoFraction;

        // Cloned so that both formats share these settings and differ only in the minimum number
        // of fraction digits.
        final DecimalFormat numberFormatWithFraction = (DecimalFormat)NUMBER_FORMAT_WO_FRACTION.clone();
        numberFormatWithFraction.setMinimumFractionDigits(2);

        NUMBER_FORMAT_WITH_FRACTION = numberFormatWithFraction;
    }

    void addFraction() {
        try {
            // Round-trips the value: "12" becomes "12.00", "12.5" becomes "12.50", and "12.345"
            // keeps its three digits. If parsing fails, as it does for "", the value is left
            // unchanged and not revalidated.
            this.value = NUMBER_FORMAT_WITH_FRACTION.format(NUMBER_FORMAT_WITH_FRACTION.parse(this.value));
            validate();
        } catch (Exception ignored) {
        }
    }

    @Nullable
    @Override
    protected String validateImpl() throws Exception {

        // Throws on text with no leading number, such as "abc", which becomes the generic error;
        // "12a" parses its prefix and then fails the pattern below with error_sum_field.
        NUMBER_FORMAT_WO_FRACTION.parse(this.value);

        if (!PATTERN.matcher(this.value)
                    .matches()) {
            return App.instance.getString(R.string.error_sum_field);
        }

        return null;
    }
}
