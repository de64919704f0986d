/*
 * Request that fetches a URL's bytes by HTTP GET, stores them in a DiskCache keyed by the URL and
 * answers with a stream read back from that cache. execute tries the cache first and falls back to
 * download. download checks the status code, copies the body through a cache editor and reopens
 * the entry. The URL and logicKey are kept in a ConstantRequestData, which the second constructor
 * restores from serialized JSON. The base class's JSON answer path is not used.
 */
package ru.pelraro.libnotify.requests;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.Lazy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.libnotify.requests.response.ContentApiResponse;
import ru.pelraro.libnotify.storage.DiskCache;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.HttpConnectionImpl;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Downloads a notification's content (an image) by GET into the disk cache, for the notify logic
 * named by logicKey. Content already cached is not downloaded again. The answer is the cached
 * stream.
 */
public final class ContentRequest extends ConstantRequestBase<ContentApiResponse> {
    /**
     * The cache is Lazy so it is resolved only when execute runs, not when the request is built or
     * restored from JSON.
     */
    @NonNull
    private final Lazy<DiskCache> diskCache;

    ContentRequest(@NonNull Context context, @NonNull NetworkManager networkManager,
                   @NonNull ApplicationModule.ApplicationStartConfig config, @NonNull Lazy<DiskCache> diskCache,
                   @NonNull String url, @NonNull String logicKey) {
        super(context, networkManager, config, new ConstantRequestData(url, logicKey));
        this.diskCache = diskCache;
    }

    /**
     * Restores the URL and logicKey from serializedData.json; the caller supplies the other
     * dependencies fresh.
     */
    ContentRequest(@NonNull Context context, @NonNull NetworkManager networkManager,
                   @NonNull ApplicationModule.ApplicationStartConfig config, @NonNull Lazy<DiskCache> diskCache,
                   @NonNull RequestSerializedData serializedData) {
        super(context, networkManager, config, JsonParser.fromJson(serializedData.json, ConstantRequestData.class));
        this.diskCache = diskCache;
    }

    /**
     * The URL is kept as the data field of ConstantRequestData and doubles as the cache key.
     */
    public String getUrl() {
        return constantData.getData();
    }

    /**
     * logicKey is kept as the extra field of ConstantRequestData.
     */
    public String getLogicKey() {
        return constantData.getExtra();
    }

    @Override
    protected ContentApiResponse parseJsonAnswer(String json) {
        throw new UnsupportedOperationException("Content is not a JSON answer");
    }

    @NonNull
    @Override
    public ContentApiResponse execute() throws IOException, ClientException, ServerException {
        // A cache hit returns with no network traffic. openStream gives null on a miss, and only
        // then does the download run.
        InputStream content = diskCache.get().openStream(getUrl());
        if (content == null) {
            content = download();
        }
        // The stream set here is never null, since download throws rather than return null; the
        // caller gets it open and has to close it.
        final ContentApiResponse response = new ContentApiResponse();
        response.content = content;
        response.setOwner(this);
        return response;
    }

    @NonNull
    private InputStream download() throws IOException, ClientException, ServerException {
        final HttpConnection connection = HttpConnectionImpl.getBuilder(getUrl(), HttpConnection.Method.GET, null).build();
        try {
            // Codes of 500 and above become ServerException, and codes from 300 to 499 become
            // ClientException. For example, a 404 gives ClientException and a 503 gives
            // ServerException, while a 200 or any code below 300 goes on to caching.
            final int code = connection.getResponseCode();
            if (code >= 500) {
                throw new ServerException("HTTP " + code + " for " + getUrl());
            }
            if (code >= 300) {
                throw new ClientException("HTTP " + code + " for " + getUrl(), ClientException.ClientReason.DEFAULT);
            }
            // The editor is opened only after an accepted status, so error bodies never reach the
            // cache.
            final DiskCache.Editor editor = diskCache.get().openEditor(getUrl());
            if (editor == null) {
                throw new IOException("No cache entry for " + getUrl());
            }
            // try-with-resources closes both streams before the entry is reopened below, so the
            // written data is complete by then. The body is copied in chunks of 8192 bytes.
            try (InputStream in = connection.getResponseStream(); OutputStream out = editor.openOutputStream()) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // A failed copy discards the partial entry, so a later execute does not find
                // cut-short content. The same IOException is then rethrown.
                editor.abort();
                throw e;
            }
            // Reading back through the editor gives the caller a stream over the cached copy
            // rather than over the connection. With LandingApi, this step also renames the
            // temporary file into place.
            final InputStream content = editor.openInputStream();
            if (content == null) {
                throw new IOException("Downloaded content of " + getUrl() + " is lost");
            }
            return content;
        } finally {
            // The connection is closed on every path, including the exceptions above, which works
            // because the returned stream reads from the cache and not from the connection.
            connection.disconnect();
        }
    }
}
