/*
 * Holds the values of an instance request: the install referrer with its timestamp, the push
 * token, and the last user id with its login time. The referrer and user values each come unpacked
 * from an optional pair. getId combines every field into one string, so requests with equal values
 * share an id.
 */
package ru.pelraro.libnotify.requests;

import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.util.Locale;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

class InstanceRequestData implements RequestPersistentId, Gsonable {

    final String referrer;
    final String pushToken;
    final Long installTimestamp;

    final String lastUserId;
    final Long lastUserLoginTimestamp;

    /**
     * No-argument form with every field null, for building the object without the other
     * constructor.
     */
    private InstanceRequestData() {
        referrer = null;
        pushToken = null;
        installTimestamp = null;

        lastUserId = null;
        lastUserLoginTimestamp = null;
    }

    InstanceRequestData(@Nullable Pair<String, Long> referrer, @Nullable Pair<String, Long> lastUser,
                        @Nullable String pushToken) {
        if (referrer == null) {
            this.referrer = null;
            this.installTimestamp = null;
        } else {
            this.referrer = referrer.first;
            this.installTimestamp = referrer.second;
        }
        this.pushToken = pushToken;
        if (lastUser == null) {
            lastUserId = null;
            lastUserLoginTimestamp = null;
        } else {
            lastUserId = lastUser.first;
            lastUserLoginTimestamp = lastUser.second;
        }
    }

    @Override
    public String getId() {
        // A null field prints as "null": referrer "r" at 5, token "t" and no user give
        // "instance_r_t_5_null_null".
        return String.format(Locale.US, "instance_%s_%s_%s_%s_%s",
                referrer, pushToken, installTimestamp,
                lastUserId, lastUserLoginTimestamp);
    }
}
