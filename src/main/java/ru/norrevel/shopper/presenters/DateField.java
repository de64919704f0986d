/*
 * Accepts the value only if QrFormContract.DATE_FORMAT can parse it; a parse failure becomes the
 * generic error in Field.validate.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.Nullable;

import ru.norrevel.shopper.contracts.QrFormContract;

final class DateField extends Field {

    @Nullable
    @Override
    protected String validateImpl() throws Exception {

        QrFormContract.DATE_FORMAT.parse(this.value);

        return null;
    }
}
