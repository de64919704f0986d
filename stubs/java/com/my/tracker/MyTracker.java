/*
 * Stand-in for the myTracker analytics SDK (com.my.tracker.MyTracker), which no package registry
 * serves. Written from the app's calls only: it keeps the tracker's parameters and its attribution
 * listener, and queues tracked events in memory until flush(); nothing is sent anywhere.
 */
package com.my.tracker;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class MyTracker {

    /**
     * Told of the install's attribution (the deep link the user came with).
     */
    public interface AttributionListener {
        void onReceiveAttribution(MyTrackerAttribution attribution);
    }

    private static final List<String> eventQueue = new ArrayList<>();

    private static MyTrackerParams trackerParams;

    private static AttributionListener attributionListener;

    private static boolean initialized;

    private static boolean debugMode;

    private MyTracker() {
    }

    /**
     * Starts a fresh tracker for the api key: new parameters, an empty queue, not yet initialized.
     */
    public static synchronized void createTracker(String apiKey, Application application) {
        trackerParams = new MyTrackerParams(apiKey);
        eventQueue.clear();
        attributionListener = null;
        initialized = false;
    }

    public static synchronized void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * Null until createTracker has run.
     */
    public static synchronized MyTrackerParams getTrackerParams() {
        return trackerParams;
    }

    public static synchronized void setAttributionListener(AttributionListener listener) {
        attributionListener = listener;
    }

    public static synchronized void initTracker() {
        initialized = trackerParams != null;
    }

    /**
     * Queues the event and answers true; answers false when the tracker is not initialized or the
     * name is empty.
     */
    public static synchronized boolean trackEvent(String name) {
        if (!initialized || name == null || name.isEmpty()) return false;
        eventQueue.add(name);
        return true;
    }

    /**
     * Empties the queue of tracked events.
     */
    public static synchronized void flush() {
        eventQueue.clear();
    }

    /**
     * The intent's deep link: its data URI as a string, or null when it has none.
     */
    public static String handleDeeplink(Intent intent) {
        final Uri data = intent == null ? null : intent.getData();
        return data == null ? null : data.toString();
    }
}
