/*
 * Stand-in for the Zendesk support SDK's configuration
 * (com.zendesk.sdk.network.impl.ZendeskConfig), which no package registry serves: keeps the
 * support desk's url, the app's ids, the identity, the locale and the custom fields that
 * ZendeskFeedbackConnector sends requests with.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public enum ZendeskConfig {
    INSTANCE;

    private String zendeskUrl;

    private String applicationId;

    private String oauthClientId;

    private Identity identity;

    private Locale deviceLocale;

    private List<CustomField> customFields = Collections.emptyList();

    /**
     * @param zendeskUrl the support desk's url, e.g. https://company.example
     */
    public void init(Context context, String zendeskUrl, String applicationId,
                     String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public void setDeviceLocale(Locale deviceLocale) {
        this.deviceLocale = deviceLocale;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    public Identity getIdentity() {
        return identity;
    }

    public Locale getDeviceLocale() {
        return deviceLocale;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}
