/*
 * Declares the contract for building the library's five request kinds: callback, content, instance
 * update, push status report and events upload. Each method returns a new, non-null request built
 * from its arguments.
 */
package ru.pelraro.libnotify.requests;

import android.support.annotation.NonNull;

public interface ApiRequestFactory {
    @NonNull
    SimpleRequest createCallbackRequest(@NonNull String callback);

    @NonNull
    ContentRequest createContentRequest(@NonNull final String id,
                                        @NonNull final String url);

    @NonNull
    InstanceUpdateRequest createInstanceRequest();

    @NonNull
    NotifyPushStatusRequest createPushStatusRequest(@NonNull final String metadata,
                                                    @NonNull final String status,
                                                    final long timestamp);

    @NonNull
    EventsApiRequest createEventsRequest();
}
