/*
 * Requires at least one character and digits only, checking length first; for example "12a" passes
 * the length rule but gets the digits-only message.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.Nullable;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;

final class FDocumentField extends Field {

    private final static int MIN_LENGTH = 1;

    @Nullable
    @Override
    protected String validateImpl() {

        // Field.setValue already maps empty input to error_empty, so this branch matters when
        // validate runs on an empty value directly.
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
