/*
 * Builds a request body that nests the amount, user id and SMS token inside a "request" object.
 * The constructor only forwards its arguments to Request, and every field is final, so the body
 * can't change once it is built.
 */
package ru.norrevel.shopper.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public final class VKPayRequest {

    /**
     * Set once in the constructor and never null, so serialization always produces the nested
     * object.
     */
    @NonNull
    public final Request request;

    public VKPayRequest(int amount, @NonNull String userId, @NonNull String smsToken) {
        this.request = new Request(amount, userId, smsToken);
    }

    public final static class Request {

        public final int amount;

        @SerializedName("requisites")
        @NonNull
        public final String userId;

        @SerializedName("token")
        @NonNull
        public final String smsToken;

        public Request(int amount, @NonNull String userId, @NonNull String smsToken) {
            this.amount = amount;
            this.userId = userId;
            this.smsToken = smsToken;
        }
    }


}
