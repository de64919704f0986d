/*
 * Pairs an integer status with a text that may be null.
 */
package ru.norrevel.shopper.model;

import android.support.annotation.Nullable;

public final class StatusResponse {

    public int status;

    @Nullable
    public String text;
}
