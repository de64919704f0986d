/*
 * Stand-in for the Zendesk support SDK's support screen (com.zendesk.sdk.support.SupportActivity),
 * which no package registry serves. It has no help centre: it is the contact screen of
 * ContactZendeskActivity, sending requests with the contact configuration it is built with.
 */
package com.zendesk.sdk.support;

import android.content.Context;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

public class SupportActivity extends ContactZendeskActivity {

    public static class Builder {

        private ZendeskFeedbackConfiguration contactConfiguration;

        public Builder withContactConfiguration(ZendeskFeedbackConfiguration contactConfiguration) {
            this.contactConfiguration = contactConfiguration;
            return this;
        }

        public void show(Context context) {
            context.startActivity(ContactZendeskActivity.intent(context, SupportActivity.class,
                    contactConfiguration));
        }
    }
}
