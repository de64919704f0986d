/*
 * Stand-in for the Zendesk support SDK's custom field (com.zendesk.sdk.model.request.CustomField),
 * which no package registry serves: a value for one of the support desk's request fields.
 */
package com.zendesk.sdk.model.request;

public class CustomField {

    private final Long id;

    private final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
