/*
 * Builds a successful response for an events request: createForRequest marks the new response OK
 * and sets the given request as its owner.
 */
package ru.pelraro.libnotify.requests.response;

import android.support.annotation.NonNull;

import ru.pelraro.libnotify.requests.EventsApiRequest;

public class EventsApiResponse extends NotifyApiResponseBase<EventsApiRequest> {
    public static EventsApiResponse createForRequest(@NonNull final EventsApiRequest request) {
        final EventsApiResponse response = new EventsApiResponse();
        response.status = Status.OK;
        response.setOwner(request);
        return response;
    }
}
