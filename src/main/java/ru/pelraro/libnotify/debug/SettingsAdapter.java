/*
 * Backs the debug settings list, where each row shows a parameter name and an editable value read
 * from and written back to NotificationFactory's debug parameters. Rows are inflated once and then
 * recycled; listeners attached at inflation read the row's name from its view when they fire, so
 * they follow whichever setting the row currently shows. Tapping a value whose name contains
 * "_time" opens a preset dialog whose choice becomes an absolute timestamp, and every text change
 * is saved straight back as a debug parameter.
 */
package ru.pelraro.libnotify.debug;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.libnotify.R;
import ru.pelraro.libnotify.api.NotificationFactory;

final class SettingsAdapter extends BaseAdapter {

    @NonNull
    private final List<Pair<String, Object>> settings;
    @NonNull
    private final Context context;

    /**
     * Created on the first tap of a time field and reused by every later dialog.
     */
    private ArrayAdapter<String> presetAdapter;

    /**
     * True only while getView itself sets a row's text, so onTextChanged can tell binding from
     * user edits.
     */
    private boolean binding;

    SettingsAdapter(@NonNull Context context,
                    @NonNull List<Pair<String, Object>> settings) {
        // Snapshots each value at construction; getView rereads the live value, so these snapshots
        // are not what the rows display.
        this.settings = new ArrayList<Pair<String, Object>>(settings.size());
        for (Pair<String, Object> setting : settings) {
            this.settings.add(new Pair<String, Object>(setting.first, NotificationFactory.getDebugParam(setting.first)));
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(final int position) {
        return settings.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Pair<String, Object> setting = settings.get(position);

        View view = convertView;
        // if view wasn't inflated yet
        if (view == null) {
            // inflate it
            view = LayoutInflater.from(context)
                    .inflate(R.layout.debug_settings_item, parent, false);

            final View itemView = view;
            final EditText valueView = (EditText) view.findViewById(R.id.value);
            // set onclick listener, that opens popup settings value picker (if value is time)
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is read at tap time because the recycled row may now show a
                    // different setting than when it was inflated.
                    final TextView nameView = (TextView) itemView.findViewById(R.id.name);
                    final EditText valueView = (EditText) v;
                    if (nameView.getText().toString().contains("_time")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        if (SettingsAdapter.this.presetAdapter == null) {
                            SettingsAdapter.this.presetAdapter = new DurationPresetAdapter(context);
                        }
                        final ArrayAdapter<String> adapter = SettingsAdapter.this.presetAdapter;

                        builder.setNegativeButton("cancel", new DismissClickListener(SettingsAdapter.this));
                        builder.setAdapter(adapter, new PresetClickListener(SettingsAdapter.this, adapter, valueView));

                        builder.show();
                    }
                }
            });
            // add listener, that saves changes in the view to notification factory settings
            valueView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!binding) {
                        // Only user edits pull focus to the field; text set during binding does
                        // not.
                        valueView.requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Binding also triggers this, writing the displayed text back under the row's
                    // current name.
                    TextView nameView = (TextView) itemView.findViewById(R.id.name);
                    if (s != null) {
                        NotificationFactory.setDebugParam(nameView.getText().toString(), s.toString());
                    } else {
                        NotificationFactory.setDebugParam(nameView.getText().toString(), null);
                    }
                }
            });
        }

        TextView nameView = (TextView) view.findViewById(R.id.name);
        EditText valueView = (EditText) view.findViewById(R.id.value);

        nameView.setText(setting.first);

        // Reads the live value so changes saved through other rows or presets show when a row is
        // rebound.
        Object param = NotificationFactory.getDebugParam(setting.first);
        // Set around setText so the text watcher sees this as binding rather than a user edit.
        binding = true;
        valueView.setText(param != null ? param.toString() : null);
        binding = false;

        return view;
    }
}
