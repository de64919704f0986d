/*
 * Stand-in server for the app's API (stubs/server): the push library's gateway
 * (ru.pelraro.libnotify.requests: PUT /api/instance/<id>, POST /api/instance/<id>/events and
 * /api/instance/<id>/pushstatus, gzip JSON bodies; GET /api/instance/<id>?properties=a,b, the
 * debug screen's download of what those updates sent; GET /images/<name>, the images of its pushes'
 * content, each a small PNG drawn here) and the support stand-in's request endpoint
 * (POST /api/v2/requests.json). What arrives is kept for tests to read.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import stubserver.Request.ApiError;

final class PushAndSupport {

    private final JsonObject config;
    /** Each kept call: {"instance_id", "body"}; body is the JSON sent (or its text). */
    final List<JsonObject> instances = new ArrayList<>();
    final List<JsonObject> events = new ArrayList<>();
    final List<JsonObject> pushStatuses = new ArrayList<>();
    final List<JsonObject> supportRequests = new ArrayList<>();

    PushAndSupport(JsonObject seed) {
        this.config = seed.getAsJsonObject("push_config");
    }

    void routes(StandInServer.Router r) {
        r.on("PUT", "/api/instance/{id}", (q, m) -> {
            keep(instances, q, m);
            // NotifyApiSettings stores the config and the server time (s) of this answer
            JsonObject answer = ok();
            answer.addProperty("server_time", System.currentTimeMillis() / 1000);
            answer.add("config", config.deepCopy());
            return answer;
        });
        // the debug screen's "share instance properties"
        r.on("GET", "/api/instance/{id}", (q, m) -> properties(m.group(1), q.query.get("properties")));
        r.on("POST", "/api/instance/{id}/events", (q, m) -> {
            keep(events, q, m);
            return ok();
        });
        r.on("POST", "/api/instance/{id}/pushstatus", (q, m) -> {
            keep(pushStatuses, q, m);
            return ok();
        });
        r.on("GET", "/images/{name}", (q, m) -> {
            q.png = png(m.group(1));
            return JsonNull.INSTANCE;
        });
        r.on("POST", "/api/v2/requests.json", this::supportRequest);
    }

    /** A 16x16 PNG of one colour, picked by the name. */
    private static byte[] png(String name) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16 * 16; i++) {
            image.setRGB(i % 16, i / 16, name.hashCode() & 0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        return o;
    }

    private static void keep(List<JsonObject> list, Request q, Matcher m) {
        if (q.body.length == 0) {
            throw ApiError.invalid("body", "blank", "Empty body");
        }
        JsonObject record = new JsonObject();
        record.addProperty("instance_id", m.group(1));
        record.add("body", q.anyJson());
        list.add(record);
    }

    /**
     * The properties named in the comma-separated list, as the instance's updates left them (a
     * later update's value wins); those it never sent are left out.
     */
    private JsonObject properties(String id, String names) {
        JsonObject state = null;
        for (JsonObject call : instances) {
            if (call.get("instance_id").getAsString().equals(id)) {
                state = state == null ? new JsonObject() : state;
                for (Map.Entry<String, JsonElement> property : call.getAsJsonObject("body").entrySet()) {
                    state.add(property.getKey(), property.getValue());
                }
            }
        }
        if (state == null) {
            throw ApiError.notFound("Unknown instance");
        }
        JsonObject answer = new JsonObject();
        for (String name : names.split(",")) {
            if (state.has(name)) {
                answer.add(name, state.get(name));
            }
        }
        return answer;
    }

    /**
     * {"request":{"subject","comment":{"body"},"custom_fields":[{"id","value"}]}}; the jwt of an
     * "Authorization: Bearer <jwt>" header is kept with it.
     */
    private JsonElement supportRequest(Request q, Matcher m) {
        JsonElement wrapped = q.json().get("request");
        if (wrapped == null || !wrapped.isJsonObject()) {
            throw ApiError.invalid("request", "blank", "Request is missing");
        }
        JsonObject in = wrapped.getAsJsonObject();
        JsonElement comment = in.get("comment");
        String text = comment != null && comment.isJsonObject()
                ? ShopperApi.str(comment.getAsJsonObject(), "body") : null;
        if (text == null || text.trim().isEmpty()) {
            throw ApiError.invalid("comment", "blank", "Comment is empty");
        }
        JsonObject record = new JsonObject();
        record.addProperty("id", supportRequests.size() + 1);
        record.addProperty("subject", ShopperApi.str(in, "subject"));
        record.addProperty("comment", text);
        JsonObject fields = new JsonObject();
        if (in.get("custom_fields") != null && in.get("custom_fields").isJsonArray()) {
            for (JsonElement f : in.getAsJsonArray("custom_fields")) {
                fields.add(ShopperApi.str(f.getAsJsonObject(), "id"), f.getAsJsonObject().get("value"));
            }
        }
        record.add("custom_fields", fields);
        String authorization = q.header("Authorization");
        if (authorization != null) {
            String jwt = authorization.replaceFirst("(?i)^Bearer\\s+", "");
            record.addProperty("jwt", jwt);
        }
        supportRequests.add(record);

        JsonObject answer = new JsonObject();
        answer.addProperty("id", record.get("id").getAsInt());
        q.status = 201;
        return ShopperApi.wrap("request", answer);
    }
}
