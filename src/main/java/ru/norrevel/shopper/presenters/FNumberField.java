/*
 * Requires at least 14 characters, all digits, checking length first: "123" reports too short,
 * while the 14-character "1234567890123a" reports digits only.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.Nullable;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;

final class FNumberField extends Field {

    private final static int MIN_LENGTH = 14;

    @Nullable
    @Override
    protected String validateImpl() {

        if (this.value.length() < MIN_LENGTH) {
            return App.instance.getString(R.string.error_too_short, MIN_LENGTH);
        }

        if (!NUMERIC_PATTERN.matcher(this.value)
                            .matches()) {
            return App.instance.getString(R.string.error_only_digits);
        }

        return null;
    }
}
