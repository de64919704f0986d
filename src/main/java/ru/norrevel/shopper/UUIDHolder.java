package ru.norrevel.shopper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Keeps one UUID across activity recreation: saveState writes it and the constructor reads it
 * back.
 */
public final class UUIDHolder {

    @NonNull
    public final UUID uuid;

    @NonNull
    public static final String UUID_EXTRA = "uuid";

    /**
     * Restores the unique Id from the instance state bundle, or generates a new one if none is stored.
     *
     * @param savedInstanceState    instance state bundle.
     */
    public UUIDHolder(@Nullable final Bundle savedInstanceState) {
        UUID uuid = null;

        if (savedInstanceState != null) {
            final String uniqueId = savedInstanceState.getString(UUID_EXTRA);

            // A missing or empty value falls through to a fresh random UUID; a malformed one makes
            // fromString throw.
            if (!TextUtils.isEmpty(uniqueId)) {
                uuid = UUID.fromString(uniqueId);
            }
        }

        if (uuid != null) {
            this.uuid = uuid;
        } else {
            this.uuid = UUID.randomUUID();
        }
    }

    /**
     * Saves unique Id into instance state bundle.
     *
     * @param savedInstanceState instance state bundle.
     */
    public void saveState(final Bundle savedInstanceState){
        savedInstanceState.putString(UUID_EXTRA, uuid.toString());
    }
}
