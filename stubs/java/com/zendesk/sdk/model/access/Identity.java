/*
 * Stand-in for the Zendesk support SDK's user identity (com.zendesk.sdk.model.access.Identity),
 * which no package registry serves: who the support requests are sent as.
 */
package com.zendesk.sdk.model.access;

public interface Identity {
}
