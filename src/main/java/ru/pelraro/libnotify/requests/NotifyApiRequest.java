/*
 * Base for requests to the notify gateway. It keeps the instance data and a persistent id, and
 * builds the URL from a fixed gateway base plus the subclass's method name. It reports JSON and
 * gzip bodies to RequestBase. Subclasses supply getMethodName and the body, and can use the two
 * put helpers to fill JSON bodies.
 */
package ru.pelraro.libnotify.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.libnotify.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.json.JsonParser;

public abstract class NotifyApiRequest<T extends NotifyApiResponseBase> extends RequestBase<T> {
    @NonNull
    protected final InstanceData instanceData;
    @NonNull
    protected final RequestPersistentId persistentId;

    NotifyApiRequest(@NonNull InstanceData instanceData,
                     @NonNull NetworkManager networkManager,
                     @NonNull ApplicationModule.ApplicationStartConfig config,
                     @NonNull RequestPersistentId persistentId) {
        // The context for RequestBase is taken from the instance data, so callers supply only
        // InstanceData.
        super(instanceData.getContext(), networkManager, config);
        this.instanceData = instanceData;
        this.persistentId = persistentId;
    }

    /**
     * Use for optional fields: a null value leaves the key out entirely instead of writing it.
     */
    static void putIfNotNull(@NonNull final JSONObject object,
                                               @NonNull final String key,
                                               @Nullable final Object value)
            throws JSONException {
        if (value == null) {
            return;
        }
        object.put(key, value);
    }

    static void putOrThrow(@NonNull final JSONObject object,
                                             @NonNull final String key,
                                             @Nullable final Object value)
            throws JSONException {
        // Use for required fields: a null value throws IllegalArgumentException naming the key
        // rather than a JSONException, so handlers that catch only JSONException do not catch it.
        if (value == null) {
            throw new IllegalArgumentException(
                    String.format(Locale.US, "Argument %s can't be null", key));
        }
        object.put(key, value);
    }

    @Override
    protected RequestPersistentId getRequestData() {
        return persistentId;
    }

    @Override
    protected String getRequestUrl() {
        // For example, the method name instance/abc/pushstatus yields the gateway base followed by
        // /instance/abc/pushstatus.
        return String.format(Locale.US, "%s/%s", "https://service-gateway.example/api", getMethodName());
    }

    @Override
    public RequestSerializedData getSerializedData() {
        // A constant id yields an empty payload. Any other id is stored as its JSON, which the
        // subclass constructors that take serialized data parse back.
        if (persistentId instanceof ConstantRequestData) {
            return new RequestSerializedData("");
        } else {
            return new RequestSerializedData(JsonParser.toJson(persistentId));
        }
    }

    @Override
    protected boolean postJsonData() {
        return true;
    }

    @Override
    protected boolean postGzipData() {
        return true;
    }
}
