/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.HttpConnectionImpl;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * One call to a server. execute() sends getPostData() (JSON, gzipped, as the subclass says) to
 * getRequestUrl() and parses the answer with parseJsonAnswer; the response's owner is this
 * request. An HTTP 5xx answer or an I/O failure may pass with a retry; an answer that can't be
 * parsed won't.
 */
public abstract class RequestBase<T extends ResponseBase> {
    @NonNull
    protected final Context context;
    @NonNull
    protected final NetworkManager network;
    @NonNull
    protected final ApplicationModule.ApplicationStartConfig appConfig;

    protected RequestBase(@NonNull Context context, @NonNull NetworkManager network,
                          @NonNull ApplicationModule.ApplicationStartConfig appConfig) {
        this.context = context;
        this.network = network;
        this.appConfig = appConfig;
    }

    protected abstract String getMethodName();

    protected abstract RequestPersistentId getRequestData();

    protected abstract String getRequestUrl();

    public abstract RequestSerializedData getSerializedData();

    protected abstract T parseJsonAnswer(String json);

    protected boolean postJsonData() {
        return false;
    }

    protected boolean postGzipData() {
        return false;
    }

    @Nullable
    protected byte[] getPostData() throws ClientException {
        return null;
    }

    /**
     * Null means GET, or POST when there is a body.
     */
    @Nullable
    protected HttpConnection.Method getHttpMethod() {
        return null;
    }

    public String getId() {
        return getRequestData().getId();
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public T execute() throws IOException, NoSuchAlgorithmException, ClientException, ServerException {
        final byte[] data = getPostData();
        final HttpConnectionImpl.Builder builder = HttpConnectionImpl.getBuilder(getRequestUrl(), getHttpMethod(),
                data == null || !postGzipData() ? data : gzip(data));
        if (data != null && postJsonData()) {
            builder.setHeader("Content-Type", "application/json; charset=utf-8");
        }
        if (data != null && postGzipData()) {
            builder.setHeader("Content-Encoding", "gzip");
        }
        final HttpConnection connection = builder.build();
        try {
            final int code = connection.getResponseCode();
            FileLog.v("RequestBase", "%s: HTTP %d", getMethodName(), code);
            if (code >= 500) {
                throw new ServerException("HTTP " + code + " for " + getMethodName());
            }
            final T response;
            try {
                response = parseJsonAnswer(connection.getResponseAsString());
            } catch (JsonParseException e) {
                throw new ClientException(e);
            }
            response.setOwner(this);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] gzip(@NonNull byte[] data) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getId() + "}";
    }
}
