/*
 * Accepts the value only if QrFormContract.TIME_FORMAT can parse it; a parse failure becomes the
 * generic error in Field.validate.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.Nullable;

import ru.norrevel.shopper.contracts.QrFormContract;

final class TimeField extends Field {

    @Nullable
    @Override
    protected String validateImpl() throws Exception {

        QrFormContract.TIME_FORMAT.parse(this.value);

        return null;
    }
}
