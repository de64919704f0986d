/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * This installation's instance id: a random UUID kept in a file of the application's files
 * folder, so it lasts until the data is cleared or reset is called.
 */
public final class UnsafeInstallation {
    private static final String FILE_NAME = "NOTIFY_INSTALLATION";
    private static String id;

    private UnsafeInstallation() {
    }

    @NonNull
    public static synchronized String id(@NonNull Context context) {
        if (id == null) {
            final File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!file.exists()) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(UUID.randomUUID().toString().getBytes(Charset.forName("UTF-8")));
                    }
                }
                final byte[] bytes = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) {
                    int offset = 0;
                    int read;
                    while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) > 0) {
                        offset += read;
                    }
                }
                id = new String(bytes, Charset.forName("UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException("Failed to keep the installation id", e);
            }
        }
        return id;
    }

    public static synchronized void reset(@NonNull Context context) {
        id = null;
        new File(context.getFilesDir(), FILE_NAME).delete();
    }
}
