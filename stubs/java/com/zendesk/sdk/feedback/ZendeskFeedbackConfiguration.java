/*
 * Stand-in for the Zendesk support SDK's feedback configuration
 * (com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration), which no package registry serves: what
 * the requests sent from a feedback screen are titled. Serializable, so a screen can be handed it.
 */
package com.zendesk.sdk.feedback;

import java.io.Serializable;

public interface ZendeskFeedbackConfiguration extends Serializable {

    String getRequestSubject();
}
