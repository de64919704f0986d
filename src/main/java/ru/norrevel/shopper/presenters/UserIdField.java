/*
 * Accepts digits only, leading zeros included, so "007" passes; any other text gets the
 * digits-only message.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.Nullable;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;

final class UserIdField extends Field {

    @Nullable
    @Override
    protected String validateImpl() {

        if (!NUMERIC_PATTERN.matcher(this.value)
                            .matches()) {
            return App.instance.getString(R.string.error_only_digits);
        }

        return null;
    }
}
