/*
 * Stand-in for the Zendesk support SDK's JWT identity (com.zendesk.sdk.model.access.JwtIdentity),
 * which no package registry serves: requests are sent with this token.
 */
package com.zendesk.sdk.model.access;

public class JwtIdentity implements Identity {

    private final String token;

    public JwtIdentity(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
