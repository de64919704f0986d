/*
 * Gateway answer of NotifyPushStatusRequest, with no fields of its own.
 */
package ru.pelraro.libnotify.requests.response;

import ru.pelraro.libnotify.requests.NotifyPushStatusRequest;

public class NotifyPushStatusApiResponse extends NotifyApiResponseBase<NotifyPushStatusRequest> {
}
