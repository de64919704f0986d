/*
 * Debug screen that shows and edits the SDK's debug parameters and offers menu actions against the
 * push service. onCreate tints the action bar and status bar, then builds a list of parameter
 * names with null values and hands it to SettingsAdapter, which fills in the current values. The
 * options menu can force a new id and token, open instance and campaign pages in a browser, or
 * share links, a fetched property dump or locally stored events through a send intent. Every menu
 * action except forcing a request first needs the instance_id debug parameter to be set.
 */
package ru.pelraro.libnotify.debug;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.libnotify.R;
import ru.pelraro.libnotify.api.NotificationApi;
import ru.pelraro.libnotify.api.NotificationFactory;
import ru.pelraro.notify.core.gcm.IdProvider;
import ru.pelraro.notify.core.utils.HttpConnectionImpl;

public class NotifyDebugActivity extends AppCompatActivity {
    /**
     * Ends in a slash, so each link below appends its path straight after it through the first %s.
     */
    private static final String SERVER_BASE = "https://push-api.example/";

    /**
     * Comma-separated property names, passed as they stand as the properties query parameter of
     * the instance data URL.
     */
    private static final String INSTANCE_PROPERTIES = "application,application_version,application_version_last_update_time,cellular_network_operator,cellular_network_type,debug_mode,device_model,device_type,device_vendor,first_active_time,has_permissions,install_referrer,language,language_last_update_time,last_active_time,last_user_id,last_user_ip,last_user_ip_city,last_user_ip_country,last_user_ip_last_update_time,last_user_login_time,locale,locale_last_update_time,notify_sdk_version,os_version,os_version_last_update_time,platform,push_token,push_token_last_update_time,sim_country_code,sim_operator_name,timezone,timezone_last_update_time,wifi,install_time,last_user_active_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notify_debug);

        ActionBar actionBar = getSupportActionBar();
        // use the color resource named in the app's resources, otherwise the theme accent color
        String colorResourceName = getString(R.string.libnotify_resource_color_id);
        int colorId;
        int defaultColor;
        // getIdentifier returns 0 when no resource has that name, so a name that is set but
        // unknown also falls back to the theme accent.
        if (!TextUtils.isEmpty(colorResourceName)
                && (colorId = getResources().getIdentifier(colorResourceName, null, getPackageName())) > 0) {
            defaultColor = ContextCompat.getColor(this, colorId);
        } else {
            TypedArray array = obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorAccent});
            // Yields 0 when the theme has no accent color.
            defaultColor = array.getColor(0, 0);
            // Must come after getColor, since the array cannot be read once recycled.
            array.recycle();
        }
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(defaultColor));
        }

        // setStatusBarColor exists only from API 21, and the flag is needed for the window to draw
        // the status bar color at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(defaultColor);
        }

        final ListView listView = (ListView) findViewById(R.id.settingsView);
        // Only the names matter here; SettingsAdapter replaces each null with the current debug
        // value, and this order is the order the rows appear in.
        List<Pair<String, Object>> settings = new ArrayList<>();
        settings.add(new Pair<String, Object>("instance_id", null));
        settings.add(new Pair<String, Object>("push_token", null));
        settings.add(new Pair<String, Object>("public_key", null));
        settings.add(new Pair<String, Object>("application", null));
        settings.add(new Pair<String, Object>("platform", null));
        settings.add(new Pair<String, Object>("language", null));
        settings.add(new Pair<String, Object>("os_version", null));
        settings.add(new Pair<String, Object>("system_id", null));
        settings.add(new Pair<String, Object>("application_version", null));
        settings.add(new Pair<String, Object>("adv_id", null));
        settings.add(new Pair<String, Object>("timezone", null));
        settings.add(new Pair<String, Object>("device_model", null));
        settings.add(new Pair<String, Object>("latitude", null));
        settings.add(new Pair<String, Object>("longitude", null));
        settings.add(new Pair<String, Object>("accuracy", null));
        // This and the other names containing "_time" open the duration preset dialog when their
        // value is tapped.
        settings.add(new Pair<String, Object>("config_time", null));
        settings.add(new Pair<String, Object>("capabilities", null));
        settings.add(new Pair<String, Object>("user_id", null));
        settings.add(new Pair<String, Object>("user_login_time", null));
        settings.add(new Pair<String, Object>("last_user_active_time", null));
        settings.add(new Pair<String, Object>("install_referrer", null));
        settings.add(new Pair<String, Object>("install_time", null));
        settings.add(new Pair<String, Object>("debug_mode", null));
        settings.add(new Pair<String, Object>("has_permissions", null));
        settings.add(new Pair<String, Object>("device_core_count", null));
        settings.add(new Pair<String, Object>("device_ram_size", null));
        settings.add(new Pair<String, Object>("sim_operator_name", null));
        settings.add(new Pair<String, Object>("sim_country_code", null));
        settings.add(new Pair<String, Object>("device_screen_height", null));
        settings.add(new Pair<String, Object>("device_screen_width", null));
        settings.add(new Pair<String, Object>("notify_sdk_version", null));
        settings.add(new Pair<String, Object>("cellular_network_operator", null));
        settings.add(new Pair<String, Object>("wifi", null));
        settings.add(new Pair<String, Object>("device_type", null));
        listView.setAdapter(new SettingsAdapter(this, settings));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.debug_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled before the instance_id check, so it works even when debug mode is off.
        if (item.getItemId() == R.id.forceRequest) {
            // Runs the I/O off the UI thread; shutdown right after submit still lets the submitted
            // task run, then the pool's thread ends.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Deletes the stored id first, then refreshes the token; an IOException
                        // from either skips the rest and is only printed.
                        IdProvider.deleteId(NotifyDebugActivity.this);
                        NotificationFactory.refreshGcmToken(NotifyDebugActivity.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            executor.shutdown();
            return true;
        }

        // A null instance_id is taken to mean debug mode is off, and blocks every action below.
        final Object instanceId = NotificationFactory.getDebugParam("instance_id");
        if (instanceId == null) {
            Toast.makeText(this, "You need to enable debug mode first", Toast.LENGTH_SHORT).show();
            // False leaves the item unhandled after the toast.
            return false;
        }

        if (item.getItemId() == R.id.campaignsInfo) {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.US, "%sapi/instance/%s/calc_campaign/", SERVER_BASE, instanceId)));
            // NEW_TASK with CLEAR_TOP lets the browser open in its own task; the same flags are
            // used for each page opened below.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }

        // the instance info page is served without the API port
        String libnotifyServer = SERVER_BASE;
        if (item.getItemId() == R.id.instanceInfo
                || item.getItemId() == R.id.fullInstanceInfo
                || item.getItemId() == R.id.shareInstanceId) {
            // getPort is -1 when the URL has no explicit port, so the base used here, which has
            // none, stays unchanged.
            int port = Uri.parse(libnotifyServer).getPort();
            if (port != -1) {
                libnotifyServer = libnotifyServer.replace(":" + Integer.toString(port), "");
            }
        }

        if (item.getItemId() == R.id.instanceInfo) {
            // Opens the raw instance record restricted to the properties listed in
            // INSTANCE_PROPERTIES.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.US, "%sapi/instance/%s?properties=%s", SERVER_BASE, instanceId, INSTANCE_PROPERTIES)));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }

        if (item.getItemId() == R.id.fullInstanceInfo) {
            // The HTML info page is built from the port-stripped base.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.US, "%sinstance_info.html?instance_id=%s", libnotifyServer, instanceId)));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }

        if (item.getItemId() == R.id.shareInstanceId) {
            // The message carries the id plus all three URLs so the receiver can open any of them.
            String subject = String.format(Locale.US, "Libnotify instance id: %s (info)", instanceId);
            String instanceUrl = String.format(Locale.US, "%sinstance_info.html?instance_id=%s", libnotifyServer, instanceId);
            String campaignsUrl = String.format(Locale.US, "%sapi/instance/%s/calc_campaign/", SERVER_BASE, instanceId);
            String instanceDataUrl = String.format(Locale.US, "%sapi/instance/%s?properties=%s", SERVER_BASE, instanceId, INSTANCE_PROPERTIES);
            String text = String.format(Locale.US, "Libnotify instance id: \n%s\nFull instance info url: \n%s\nCampaigns url: \n%s\nInstance properties url: \n%s", instanceId, instanceUrl, campaignsUrl, instanceDataUrl);

            // The later setType("text/plain") replaces "text/html", so share targets are matched
            // against plain text.
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/html");
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);
            i.setType("text/plain");
            startActivity(i);
            return true;
        }

        // The HTTP fetch runs on a new single-thread executor because a blocking request on the UI
        // thread would stall the screen.
        if (item.getItemId() == R.id.shareInstanceInfoDump) {
            Executors.newSingleThreadExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String instanceDataUrl = String.format(Locale.US, "%sapi/instance/%s?properties=%s", SERVER_BASE, instanceId, INSTANCE_PROPERTIES);
                        // Blocking request; any failure, network or otherwise, lands in the catch
                        // below and nothing is shared.
                        String data = HttpConnectionImpl.getBuilder(instanceDataUrl, null, null).build().getResponseAsString();

                        String subject = String.format(Locale.US, "Libnotify instance id: %s (properties)", instanceId);
                        // The dump is stamped with the device's current date and time in the
                        // default locale format.
                        String text = String.format(Locale.US, "Libnotify instance id: \n%s\nInstance properties (%s): \n%s", instanceId, DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())), data);
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.setType("text/html");
                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                        i.putExtra(Intent.EXTRA_TEXT, text);
                        i.setType("text/plain");

                        startActivity(i);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // The stored events arrive through a callback; a null list means nothing is shared.
        if (item.getItemId() == R.id.shareEventsDump) {
            NotificationFactory.get(this).queryStoredEvents(new NotificationApi.StoredEventListener() {
                @Override
                public void onReceived(@Nullable List<Bundle> events) {
                    if (events == null) {
                        return;
                    }
                    // Tab-separated header whose columns match the order appended for each event
                    // below.
                    StringBuilder sb = new StringBuilder();
                    sb.append("key").append("\t")
                            .append("value").append("\t")
                            .append("count").append("\t")
                            .append("max").append("\t")
                            .append("min").append("\t")
                            .append("sum").append("\t")
                            .append("timestamp").append("\n");
                    for (Bundle event : events) {
                        // max, min and sum are optional per event; an empty cell when one is
                        // absent keeps later columns aligned.
                        sb.append(event.getString("key")).append("\t")
                                .append(event.getString("value")).append("\t")
                                .append(event.getString("count")).append("\t")
                                .append(event.containsKey("max") ? event.getString("max") : "").append("\t")
                                .append(event.containsKey("min") ? event.getString("min") : "").append("\t")
                                .append(event.containsKey("sum") ? event.getString("sum") : "").append("\t")
                                .append(event.getString("timestamp")).append("\n");
                    }

                    String subject = String.format(Locale.US, "Libnotify instance id: %s (events)", instanceId);
                    // The events table is stamped with the current date and time, like the
                    // property dump.
                    String text = String.format(Locale.US, "Libnotify instance id: \n%s\nInstance local events (%s): \n%s", instanceId, DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())), sb.toString());
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.setType("text/html");
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, text);
                    i.setType("text/plain");

                    startActivity(i);
                }
            });
        }
        // Items not matched above, and the two asynchronous share actions, which do not return
        // early, end here with the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
