/*
 * Stand-in for the myTracker SDK's tracker parameters (com.my.tracker.MyTrackerParams), which no
 * package registry serves. Keeps the values the app sets.
 */
package com.my.tracker;

public final class MyTrackerParams {

    private final String apiKey;

    private boolean trackingEnvironmentEnabled;

    private int bufferingPeriod;

    MyTrackerParams(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setTrackingEnvironmentEnabled(boolean enabled) {
        trackingEnvironmentEnabled = enabled;
    }

    /**
     * @param seconds how long tracked events may wait in the queue
     */
    public void setBufferingPeriod(int seconds) {
        bufferingPeriod = seconds;
    }
}
