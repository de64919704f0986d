/*
 * Base for form fields: it stores the entered text and the last error message, with validateImpl
 * supplying each subtype's rule.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Pattern;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;

abstract class Field {

    @NonNull
    static Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9]+$");

    @NonNull
    String value = "";
    @Nullable
    String error;

    /**
     * Any exception from validateImpl, such as a parse failure, becomes the generic error, so
     * subclasses may simply let parsers throw.
     */
    final void validate() {
        try {
            this.error = validateImpl();
        } catch (Exception e) {
            this.error = App.instance.getString(R.string.error_generic);
        }
    }

    final boolean setValue(@NonNull String value, boolean isForce) {
        // Returns true only when the value is unchanged and not forced, telling the caller there
        // is nothing to redraw; every other path returns false.
        if (this.value.equals(value) && !isForce) {
            return true;
        }
        // Empty input skips validateImpl and sets error_empty directly.
        if (TextUtils.isEmpty(value)) {
            this.value = "";
            this.error = App.instance.getString(R.string.error_empty);
        } else {
            this.value = value;
            validate();
        }
        return false;
    }

    @Nullable
    protected abstract String validateImpl() throws Exception;
}
