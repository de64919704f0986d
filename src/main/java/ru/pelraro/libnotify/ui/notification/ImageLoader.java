/*
 * Loads a bitmap from a URL in one of two ways: synchronously, returning a non-null bitmap or
 * throwing IOException, or asynchronously, reporting either a bitmap or an exception through
 * ImageCallback.
 */
package ru.pelraro.libnotify.ui.notification;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public interface ImageLoader {
    interface ImageCallback {
        void onComplete(@Nullable Bitmap bitmap, @Nullable IOException exception);
    }

    @NonNull
    Bitmap loadBitmap(@NonNull String url) throws IOException;

    void loadBitmapAsync(@NonNull String url, @NonNull ImageCallback callback);
}
