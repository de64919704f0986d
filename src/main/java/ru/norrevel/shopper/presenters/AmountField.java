/*
 * Checks that a whole-number amount lies between minValue and maxValue, returning a localized
 * message or null.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.Nullable;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;

final class AmountField extends Field {

    /**
     * Both bounds default to 0, so until they are set any value above 0 fails as not enough money.
     */
    int minValue = 0;
    int maxValue = 0;

    @Nullable
    @Override
    protected String validateImpl() throws NumberFormatException {

        // Parsing runs before the pattern check: "abc" or an overflowing "99999999999" throws, and
        // Field.validate shows the generic error instead; "-5" parses but fails the pattern,
        // giving the digits-only message.
        int val = Integer.parseInt(this.value);

        if (!NUMERIC_PATTERN.matcher(this.value)
                            .matches()) {
            return App.instance.getString(R.string.error_only_digits);
        } else if (val < this.minValue) {
            return App.instance.getString(R.string.error_cash_out_amount_should_be_more, this.minValue);
        } else if (val > this.maxValue) {
            return App.instance.getString(R.string.error_not_enough_money);
        }

        return null;
    }
}
