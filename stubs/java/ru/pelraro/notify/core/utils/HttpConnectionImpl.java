/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HttpURLConnection based HTTP engine of the library's requests and its debug screen. The URL
 * passes Utils.applyServerOverride first.
 */
public final class HttpConnectionImpl implements HttpConnection {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final HttpURLConnection connection;
    private final byte[] body;
    private boolean sent;

    private HttpConnectionImpl(@NonNull HttpURLConnection connection, @Nullable byte[] body) {
        this.connection = connection;
        this.body = body;
    }

    /**
     * A null method means GET, or POST when a body is given.
     */
    @NonNull
    public static Builder getBuilder(@NonNull String url, @Nullable Method method, @Nullable byte[] body) {
        return new Builder(url, method != null ? method : body != null ? Method.POST : Method.GET, body);
    }

    public static final class Builder {
        private final String url;
        private final Method method;
        private final byte[] body;
        private final Map<String, String> headers = new LinkedHashMap<>();

        private Builder(String url, Method method, byte[] body) {
            this.url = url;
            this.method = method;
            this.body = body;
        }

        @NonNull
        public Builder setHeader(@NonNull String name, @NonNull String value) {
            headers.put(name, value);
            return this;
        }

        @NonNull
        public HttpConnection build() throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(Utils.applyServerOverride(url)).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            return new HttpConnectionImpl(connection, body);
        }
    }

    private void send() throws IOException {
        if (sent) {
            return;
        }
        sent = true;
        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        send();
        return connection.getResponseCode();
    }

    @NonNull
    @Override
    public InputStream getResponseStream() throws IOException {
        final int code = getResponseCode();
        final InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            throw new IOException("No answer body (HTTP " + code + ")");
        }
        return stream;
    }

    @NonNull
    @Override
    public String getResponseAsString() throws IOException {
        try (InputStream in = getResponseStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }
}
