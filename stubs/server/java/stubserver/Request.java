/*
 * Stand-in server for the app's API (stubs/server): one request as the handlers see it, with the
 * readers for the bodies the app, the push library and the support stand-in send (JSON, gzip JSON,
 * form-urlencoded, multipart), and the error the handlers throw.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Request {

    final String method;
    final String path;
    final Map<String, String> query;
    final byte[] body;
    private final HttpExchange exchange;
    /** The status of the answer; handlers that create something set 201. */
    int status = 200;
    /** An image answer (PNG bytes) sent instead of the JSON one. */
    byte[] png;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getRawPath();
        this.query = decodePairs(exchange.getRequestURI().getRawQuery());
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                raw = in.readAllBytes();
            }
        }
        this.body = raw;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; an empty body reads as {}. */
    JsonObject json() {
        String text = text().trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement parsed = new JsonParser().parse(text);
            if (parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (JsonSyntaxException e) {
            // falls through to the error below
        }
        throw ApiError.invalid("body", "invalid", "Тело запроса не является объектом JSON");
    }

    /** The body as a JSON value, or as a string when it is not JSON. */
    JsonElement anyJson() {
        try {
            JsonElement parsed = new JsonParser().parse(text());
            return parsed == null ? com.google.gson.JsonNull.INSTANCE : parsed;
        } catch (JsonSyntaxException e) {
            return new com.google.gson.JsonPrimitive(text());
        }
    }

    /** Form fields: form-urlencoded or multipart/form-data, by the Content-Type. */
    Map<String, String> form() {
        String type = header("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            return multipart(type);
        }
        return decodePairs(text());
    }

    private Map<String, String> multipart(String contentType) {
        Map<String, String> parts = new LinkedHashMap<>();
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 keeps every byte as one char, so the parts can be cut on the boundary and the
        // values turned back into UTF-8 bytes afterwards
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern
                    .compile("(?i)content-disposition:[^\\r\\n]*\\bname=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    static Map<String, String> decodePairs(String raw) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return pairs;
    }

    /**
     * An answer other than 2xx, written as the app's error body:
     * {"error":{"name","message","causes":[{"name","symbol","message"}]}}.
     */
    static final class ApiError extends RuntimeException {
        final int status;
        final String name;
        final List<JsonObject> causes = new ArrayList<>();

        ApiError(int status, String name, String message) {
            super(message);
            this.status = status;
            this.name = name;
        }

        ApiError cause(String field, String symbol, String message) {
            JsonObject cause = new JsonObject();
            if (field != null) {
                cause.addProperty("name", field);
            }
            if (symbol != null) {
                cause.addProperty("symbol", symbol);
            }
            cause.addProperty("message", message);
            causes.add(cause);
            return this;
        }

        /** 422 invalid_request_data with one cause naming the field. */
        static ApiError invalid(String field, String symbol, String message) {
            return new ApiError(422, "invalid_request_data", message).cause(field, symbol, message);
        }

        static ApiError notFound(String message) {
            return new ApiError(404, "not_found", message);
        }

        JsonObject toJson() {
            JsonObject error = new JsonObject();
            error.addProperty("name", name);
            error.addProperty("message", getMessage());
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            if (causes.isEmpty()) {
                cause(null, null, getMessage());
            }
            causes.forEach(list::add);
            error.add("causes", list);
            JsonObject root = new JsonObject();
            root.add("error", error);
            return root;
        }
    }
}
