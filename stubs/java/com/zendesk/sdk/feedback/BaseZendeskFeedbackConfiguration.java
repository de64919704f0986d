/*
 * Stand-in for the Zendesk support SDK's base feedback configuration
 * (com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration), which no package registry serves:
 * the class apps extend with their request subject.
 */
package com.zendesk.sdk.feedback;

public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
}
