package ru.pelraro.libnotify.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data storage class that provides file-like access to stored info
 */

public interface DiskCache {
    /**
     * Open InputStream for the specified key
     * @param key key to openStream
     * @return InputStream or null
     */
    @Nullable
    InputStream openStream(@NonNull String key);

    /**
     * Open new editor for the specified key
     * @param key key to openEditor
     * @return Editor or null
     */
    @Nullable
    Editor openEditor(@NonNull String key);

    /**
     * Cache editor - used to modify cached data
     */
    public interface Editor {
        /**
         * Open OutputStream to write data
         * @return OutputStream instance required to write down data
         */
        OutputStream openOutputStream();

        /**
         * Open input stream to read previously written data on-the-fly
         * @return InputStream instance or null
         */
        @Nullable
        InputStream openInputStream();

        /**
         * Abort current editor changes
         */
        void abort();
    }
}
