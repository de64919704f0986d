/*
 * Stand-in for the Zendesk support SDK's callback (com.zendesk.service.ZendeskCallback), which no
 * package registry serves. Answers are delivered on the main thread.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
