/*
 * Issues a request identified only by a method name and accepts any parsed answer as success. It
 * can be built from a name or from serialized request data.
 */
package ru.pelraro.libnotify.requests;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParser;

public final class SimpleRequest extends ConstantRequestBase<ResponseBase<SimpleRequest>> {

    SimpleRequest(@NonNull Context context, @NonNull NetworkManager manager,
                  @NonNull ApplicationModule.ApplicationStartConfig config, @NonNull String methodName) {
        super(context, manager, config, new ConstantRequestData(methodName, null));
    }

    SimpleRequest(@NonNull Context context, @NonNull NetworkManager manager,
                  @NonNull ApplicationModule.ApplicationStartConfig config, @NonNull RequestSerializedData data) {
        // Rebuilds the request data by parsing the serialized JSON form instead of taking a method
        // name.
        super(context, manager, config, JsonParser.fromJson(data.json, ConstantRequestData.class));
    }

    @Override
    protected final ResponseBase<SimpleRequest> parseJsonAnswer(String json) {
        // The answer text is ignored and isOk is unconditionally true, so whatever text reaches
        // this parser counts as success.
        return new ResponseBase<SimpleRequest>() {
            @Override
            public boolean isOk() {
                return true;
            }
        };
    }
}
