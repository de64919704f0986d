/*
 * Stand-in for the Zendesk support SDK's anonymous identity
 * (com.zendesk.sdk.model.access.AnonymousIdentity), which no package registry serves: requests are
 * sent without credentials.
 */
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
}
