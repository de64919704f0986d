/*
 * Stand-in for the Zendesk support SDK's feedback connector
 * (com.zendesk.sdk.feedback.ZendeskFeedbackConnector), which no package registry serves. It creates
 * a support request: POST <support desk url>/api/v2/requests.json with
 *   {"request": {"subject": .., "comment": {"body": ..}, "custom_fields": [{"id": .., "value": ..}]}}
 * (the callers give no tags or attachments), the header "Authorization: Bearer <token>" for a
 * JwtIdentity (none for an AnonymousIdentity) and "Accept-Language" from the device locale, and
 * reads the new request's id from the answer {"request": {"id": ..}}. The url, identity, locale and
 * custom fields come from ZendeskConfig. When the system property shopper.server is set (e.g.
 * http://127.0.0.1:8089), its scheme, host and port replace those of the support desk's url.
 */
package com.zendesk.sdk.feedback;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ZendeskFeedbackConnector {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static final Gson GSON = new Gson();

    private final ZendeskFeedbackConfiguration configuration;

    private final Handler mainThread;

    private ZendeskFeedbackConnector(Context context, ZendeskFeedbackConfiguration configuration) {
        this.configuration = configuration;
        this.mainThread = new Handler(context.getMainLooper());
    }

    public static ZendeskFeedbackConnector defaultConnector(
            Context context, ZendeskFeedbackConfiguration configuration, List<String> tags) {
        return new ZendeskFeedbackConnector(context, configuration);
    }

    /**
     * Sends the request in the background; the callback is answered on the main thread.
     */
    public void sendFeedback(String feedback, List<String> attachments,
                             final ZendeskCallback<CreateRequest> callback) {
        final ZendeskConfig config = ZendeskConfig.INSTANCE;
        final HttpUrl url = requestsUrl(config.getZendeskUrl());
        if (url == null) {
            answerError(callback, 0, "Invalid support desk url: " + config.getZendeskUrl());
            return;
        }

        final JsonObject comment = new JsonObject();
        comment.addProperty("body", feedback);
        final JsonArray customFields = new JsonArray();
        for (CustomField field : config.getCustomFields()) {
            final JsonObject customField = new JsonObject();
            customField.addProperty("id", field.getId());
            customField.addProperty("value", field.getValue());
            customFields.add(customField);
        }
        final JsonObject request = new JsonObject();
        request.addProperty("subject", configuration.getRequestSubject());
        request.add("comment", comment);
        request.add("custom_fields", customFields);
        final JsonObject body = new JsonObject();
        body.add("request", request);

        final Request.Builder http = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(body)));
        final Identity identity = config.getIdentity();
        if (identity instanceof JwtIdentity) {
            http.header("Authorization", "Bearer " + ((JwtIdentity) identity).getToken());
        }
        final Locale locale = config.getDeviceLocale();
        if (locale != null) {
            http.header("Accept-Language", locale.toLanguageTag());
        }

        CLIENT.newCall(http.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answerError(callback, 0, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String text = response.body().string();
                if (!response.isSuccessful()) {
                    answerError(callback, response.code(), text);
                    return;
                }
                final String id = createdId(text);
                if (id == null) {
                    answerError(callback, response.code(), "No request id in the answer: " + text);
                    return;
                }
                mainThread.post(() -> callback.onSuccess(new CreateRequest(id)));
            }
        });
    }

    private void answerError(final ZendeskCallback<CreateRequest> callback, int status,
                             String reason) {
        final ErrorResponse error = new ErrorResponse(status, reason);
        mainThread.post(() -> callback.onError(error));
    }

    /**
     * The support desk's url with /api/v2/requests.json added to its path, its scheme, host and
     * port replaced by those of the shopper.server property when that is set; null if it is no url.
     */
    static HttpUrl requestsUrl(String zendeskUrl) {
        final HttpUrl deskUrl = zendeskUrl == null ? null : HttpUrl.parse(zendeskUrl);
        if (deskUrl == null) return null;
        final HttpUrl.Builder builder = deskUrl.newBuilder();
        final String server = System.getProperty("shopper.server");
        final HttpUrl serverUrl = server == null ? null : HttpUrl.parse(server);
        if (serverUrl != null) {
            builder.scheme(serverUrl.scheme()).host(serverUrl.host()).port(serverUrl.port());
        }
        return builder.addPathSegments("api/v2/requests.json").build();
    }

    private static String createdId(String answer) {
        try {
            final Answer parsed = GSON.fromJson(answer, Answer.class);
            return parsed == null || parsed.request == null ? null : parsed.request.id;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static class Answer {
        Created request;
    }

    private static class Created {
        String id;
    }
}
