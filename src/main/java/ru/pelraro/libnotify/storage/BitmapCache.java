/*
 * LRU cache of decoded bitmaps keyed by URL; sizeOf counts whole kilobytes, so the 5 * 1024 limit
 * holds about 5 MB of pixel data.
 */
package ru.pelraro.libnotify.storage;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

final class BitmapCache extends LruCache<String, Bitmap> {

    final NotifyLogic notifyLogic;

    BitmapCache(NotifyLogic logic) {
        super(5 * 1024);
        this.notifyLogic = logic;
    }

    @Override
    protected final int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }
}
