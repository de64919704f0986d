/*
 * Stand-in for the Zendesk support SDK's created request
 * (com.zendesk.sdk.model.request.CreateRequest), which no package registry serves: the support
 * request the service created.
 */
package com.zendesk.sdk.model.request;

public class CreateRequest {

    private final String id;

    public CreateRequest(String id) {
        this.id = id;
    }

    /**
     * The id the support service gave the request.
     */
    public String getId() {
        return id;
    }
}
