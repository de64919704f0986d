/*
 * Base for requests defined entirely by one fixed ConstantRequestData value. That value's data
 * string serves as both the method name and the full request URL, the value is the persistent id,
 * and its JSON form is the serialized data.
 */
package ru.pelraro.libnotify.requests;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParser;

abstract class ConstantRequestBase<T extends ResponseBase> extends RequestBase<T> {
    @NonNull
    protected final ConstantRequestData constantData;

    ConstantRequestBase(@NonNull Context context,
                        @NonNull NetworkManager networkManager,
                        @NonNull ApplicationModule.ApplicationStartConfig config,
                        @NonNull ConstantRequestData constantData) {
        super(context, networkManager, config);
        this.constantData = constantData;
    }

    @Override
    protected String getMethodName() {
        return constantData.getData();
    }

    @Override
    protected RequestPersistentId getRequestData() {
        return constantData;
    }

    @Override
    protected String getRequestUrl() {
        // Returns the same string as getMethodName, so no base address is prepended and the stored
        // data is used as the URL as it stands.
        return constantData.getData();
    }

    @Override
    public RequestSerializedData getSerializedData() {
        // Serializes the whole constant data object to JSON so the request can be restored from a
        // descriptor later.
        return new RequestSerializedData(JsonParser.toJson(constantData));
    }
}
