/*
 * Response holding an open stream of the requested content; isOk is true exactly when that stream
 * is set.
 */
package ru.pelraro.libnotify.requests.response;

import java.io.InputStream;

import ru.pelraro.libnotify.requests.ContentRequest;
import ru.pelraro.notify.core.requests.response.ResponseBase;

/**
 * Downloaded content, readable from the disk cache.
 */
public class ContentApiResponse extends ResponseBase<ContentRequest> {
    public InputStream content;

    @Override
    public boolean isOk() {
        return content != null;
    }
}
