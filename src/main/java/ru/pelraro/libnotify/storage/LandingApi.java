/*
 * Backs DiskCache with plain files. A read opens the final file directly, and a write goes through
 * an Editor that fills a .tmp sibling and renames it in openInputStream. Readers never see
 * half-written data as long as callers open the input stream only after closing the output stream,
 * as ContentRequest does.
 */
package ru.pelraro.libnotify.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

import ru.pelraro.notify.core.utils.FileLog;

/**
 * Disk cache of notification content in the instance's cache folder, one file per key (named by
 * the key's SHA-1). An entry is written to a temporary file and appears when the editor's input
 * stream is opened.
 */
public final class LandingApi implements DiskCache {
    @NonNull
    private final NotifyInstanceData instanceData;

    @Inject
    LandingApi(@NonNull NotifyInstanceData instanceData) {
        this.instanceData = instanceData;
    }

    @Nullable
    @Override
    public InputStream openStream(@NonNull String key) {
        try {
            return new FileInputStream(fileOf(key, ""));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Nullable
    @Override
    public Editor openEditor(@NonNull String key) {
        // This never returns null. Both paths are worked out up front, and no file is created
        // until openOutputStream is called.
        final File file = fileOf(key, "");
        final File temp = fileOf(key, ".tmp");
        return new Editor() {
            @Override
            public OutputStream openOutputStream() {
                try {
                    // This truncates any earlier temporary file for the same key. A folder that
                    // cannot be written turns into an unchecked IllegalStateException rather than
                    // an IOException.
                    return new FileOutputStream(temp);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Nullable
            @Override
            public InputStream openInputStream() {
                // The rename happens only while the temporary file exists, so a second call just
                // reopens the stored entry. If the rename fails, the error is logged and
                // openStream may return an older file or null.
                if (temp.exists() && !temp.renameTo(file)) {
                    FileLog.e("LandingApi", "Failed to store %s", file);
                }
                return openStream(key);
            }

            @Override
            public void abort() {
                // Only the temporary file is deleted, so an entry already stored for the key
                // survives.
                temp.delete();
            }
        };
    }

    @NonNull
    private File fileOf(@NonNull String key, @NonNull String suffix) {
        try {
            // SHA-1 yields 20 bytes, so every name is 40 lowercase hex digits plus the suffix. For
            // example, byte 0x0a becomes "0a". This keeps names fixed in length and free of URL
            // characters such as slashes.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")));
            final StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(instanceData.getCacheFolder(), name + suffix);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
