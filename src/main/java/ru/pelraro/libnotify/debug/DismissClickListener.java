/*
 * Dialog button handler that only dismisses the dialog it is attached to, whatever button index it
 * receives.
 */
package ru.pelraro.libnotify.debug;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    final SettingsAdapter settingsAdapter;

    DismissClickListener(SettingsAdapter settingsAdapter) {
        this.settingsAdapter = settingsAdapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
