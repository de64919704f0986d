/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Turns the library's alarms and notification actions (action = a BusMessageType name, extras
 * = the Bundle argument) and the system's time and time zone changes into bus messages.
 */
public final class CoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final BusMessageType type;
        if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            type = BusMessageType.API_DATE_TIME_CHANGED;
        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            type = BusMessageType.API_TIME_ZONE_CHANGED;
        } else {
            try {
                type = BusMessageType.valueOf(action);
            } catch (RuntimeException e) {
                FileLog.e("CoreReceiver", "unexpected action %s", action);
                return;
            }
        }
        final Bundle extras = intent.getExtras();
        InternalFactory.post(context, MessageBusUtils.createOneArg(type, extras == null ? new Bundle() : extras));
    }
}
