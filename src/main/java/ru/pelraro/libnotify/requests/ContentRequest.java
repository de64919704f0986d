package ru.pelraro.libnotify.requests;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.Lazy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import ru.pelraro.libnotify.requests.response.ContentApiResponse;
import ru.pelraro.libnotify.storage.DiskCache;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.HttpConnectionImpl;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Downloads a notification's content (an image) by GET into the disk cache, for the notify logic
 * named by logicKey. Content already cached is not downloaded again. The answer is the cached
 * stream.
 */
public final class ContentRequest extends RequestBase<ContentApiResponse> {
    @NonNull
    private final Lazy<DiskCache> diskCache;
    @NonNull
    private final ContentData data;

    ContentRequest(@NonNull Context context, @NonNull NetworkManager networkManager,
                   @NonNull ApplicationModule.ApplicationStartConfig config, @NonNull Lazy<DiskCache> diskCache,
                   @NonNull String url, @NonNull String logicKey) {
        super(context, networkManager, config);
        this.diskCache = diskCache;
        this.data = new ContentData(url, logicKey);
    }

    ContentRequest(@NonNull Context context, @NonNull NetworkManager networkManager,
                   @NonNull ApplicationModule.ApplicationStartConfig config, @NonNull Lazy<DiskCache> diskCache,
                   @NonNull RequestSerializedData serializedData) {
        super(context, networkManager, config);
        this.diskCache = diskCache;
        this.data = JsonParser.fromJson(serializedData.json, ContentData.class);
    }

    public String getUrl() {
        return data.url;
    }

    public String getLogicKey() {
        return data.logicKey;
    }

    @Override
    protected String getMethodName() {
        return data.url;
    }

    @Override
    protected RequestPersistentId getRequestData() {
        return data;
    }

    @Override
    protected String getRequestUrl() {
        return data.url;
    }

    @Override
    public RequestSerializedData getSerializedData() {
        return new RequestSerializedData(JsonParser.toJson(data));
    }

    @Override
    protected ContentApiResponse parseJsonAnswer(String json) {
        throw new UnsupportedOperationException("Content is not a JSON answer");
    }

    @NonNull
    @Override
    public ContentApiResponse execute() throws IOException, ClientException, ServerException {
        InputStream content = diskCache.get().openStream(data.url);
        if (content == null) {
            content = download();
        }
        final ContentApiResponse response = new ContentApiResponse();
        response.content = content;
        response.setOwner(this);
        return response;
    }

    @NonNull
    private InputStream download() throws IOException, ClientException, ServerException {
        final HttpConnection connection = HttpConnectionImpl.getBuilder(data.url, HttpConnection.Method.GET, null).build();
        try {
            final int code = connection.getResponseCode();
            if (code >= 500) {
                throw new ServerException("HTTP " + code + " for " + data.url);
            }
            if (code >= 300) {
                throw new ClientException("HTTP " + code + " for " + data.url, ClientException.ClientReason.DEFAULT);
            }
            final DiskCache.Editor editor = diskCache.get().openEditor(data.url);
            if (editor == null) {
                throw new IOException("No cache entry for " + data.url);
            }
            try (InputStream in = connection.getResponseStream(); OutputStream out = editor.openOutputStream()) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                editor.abort();
                throw e;
            }
            final InputStream content = editor.openInputStream();
            if (content == null) {
                throw new IOException("Downloaded content of " + data.url + " is lost");
            }
            return content;
        } finally {
            connection.disconnect();
        }
    }

    private static final class ContentData implements RequestPersistentId, Gsonable {
        final String url;
        final String logicKey;

        private ContentData() {
            url = null;
            logicKey = null;
        }

        ContentData(@NonNull String url, @NonNull String logicKey) {
            this.url = url;
            this.logicKey = logicKey;
        }

        @Override
        public String getId() {
            return String.format(Locale.US, "content_%s_%s", logicKey, url);
        }
    }
}
