/*
 * Stand-in for the Zendesk support SDK's error (com.zendesk.service.ErrorResponse), which no
 * package registry serves: why a call to the support service failed.
 */
package com.zendesk.service;

public class ErrorResponse {

    private final int status;

    private final String reason;

    /**
     * @param status the HTTP status, or 0 when no answer came
     */
    public ErrorResponse(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
