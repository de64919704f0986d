/*
 * Reports the status of a delivered push to the gateway for the current instance. A request is
 * built either from metadata, status and timestamp, or from previously serialized data, and both
 * paths end up as NotifyPushStatusData in the persistent id. getPostData turns that data into a
 * UTF-8 JSON body once and caches it. parseJsonAnswer maps the reply to a push status response.
 */
package ru.pelraro.libnotify.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.libnotify.requests.response.NotifyPushStatusApiResponse;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public final class NotifyPushStatusRequest extends NotifyApiRequest {
    /**
     * Holds the body bytes from the first getPostData call; later calls return them without
     * rebuilding.
     */
    private byte[] postDataCache;

    NotifyPushStatusRequest(@NonNull InstanceData instanceData,
                            @NonNull NetworkManager networkManager,
                            @NonNull ApplicationModule.ApplicationStartConfig config,
                            @NonNull String id,
                            @NonNull String status,
                            long timestamp) {
        super(instanceData, networkManager, config, new NotifyPushStatusData(id, status, timestamp));
    }

    NotifyPushStatusRequest(@NonNull InstanceData instanceData,
                            @NonNull NetworkManager networkManager,
                            @NonNull ApplicationModule.ApplicationStartConfig config,
                            @NonNull RequestSerializedData serializedData) {
        // Restores a request from a descriptor by parsing the stored JSON straight into the push
        // status data.
        super(instanceData,
                networkManager,
                config,
                JsonParser.fromJson(serializedData.json, NotifyPushStatusData.class));
    }

    @Override
    protected final String getMethodName() {
        // For an instance id abc this gives instance/abc/pushstatus, which NotifyApiRequest
        // appends to the gateway base.
        return String.format("%s/%s/%s", "instance", instanceData.getId(), "pushstatus");
    }

    @Override
    @Nullable
    protected final byte[] getPostData() throws ClientException {
        if (postDataCache == null) {
            final JSONObject postData = new JSONObject();
            try {
                // The cast holds because both constructors pass NotifyPushStatusData as the
                // persistent id. Its id field carries the metadata string.
                NotifyPushStatusData data = (NotifyPushStatusData) persistentId;
                // Null or empty metadata throws IllegalArgumentException, which the catches below
                // do not convert into ClientException.
                if (TextUtils.isEmpty(data.id)) {
                    throw new IllegalArgumentException(
                            String.format(Locale.US, "Argument %s can't be null or empty", "metadata"));
                }
                // metadata goes as a JSON object when it parses as one, otherwise as a plain string
                try {
                    postData.put("metadata", new JSONObject(data.id));
                } catch (JSONException ex) {
                    postData.put("metadata", data.id);
                }
                // For metadata {"k":1}, status shown and timestamp 1000, the body holds metadata
                // as the object {"k":1}, ts as 1000 and status as shown.
                postData.put("ts", data.timestamp);
                postData.put("status", data.status);
                postDataCache = postData.toString().getBytes("UTF-8");
            } catch (JSONException ex) {
                // JSON errors are wrapped in ClientException, and an unsupported encoding is
                // reported with the DEFAULT reason.
                throw new ClientException(ex);
            } catch (UnsupportedEncodingException ex) {
                throw new ClientException(ex.toString(), ClientException.ClientReason.DEFAULT);
            }
        }
        return postDataCache;
    }

    @Override
    protected final ResponseBase parseJsonAnswer(final String json) {
        return JsonParser.fromJson(json, NotifyPushStatusApiResponse.class);
    }
}
