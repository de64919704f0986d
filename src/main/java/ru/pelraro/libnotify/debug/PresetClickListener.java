/*
 * Handles a tap on a duration preset: converts the chosen entry to milliseconds, writes the
 * current time plus that offset into the bound field as epoch milliseconds, and closes the dialog.
 */
package ru.pelraro.libnotify.debug;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.Locale;

final class PresetClickListener implements DialogInterface.OnClickListener {

    final SettingsAdapter settingsAdapter;
    final ArrayAdapter adapter;
    final EditText text;

    PresetClickListener(SettingsAdapter settingsAdapter, ArrayAdapter adapter, EditText text) {
        this.settingsAdapter = settingsAdapter;
        this.adapter = adapter;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Long duration = DurationPresetAdapter.parseDuration((String) adapter.getItem(which));
        if (duration != null) {
            long now = System.currentTimeMillis();
            // For example "-1 hour" at 1000000000000 gives 999996400000.
            text.setText(String.format(Locale.US, "%d", now + duration));
        }
        dialog.dismiss();
    }
}
