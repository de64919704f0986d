/*
 * Stand-in for the myTracker SDK's attribution (com.my.tracker.MyTrackerAttribution), which no
 * package registry serves: the deep link an install is attributed to.
 */
package com.my.tracker;

public final class MyTrackerAttribution {

    public final String deeplink;

    public MyTrackerAttribution(String deeplink) {
        this.deeplink = deeplink;
    }
}
