/*
 * Base for Gson-mapped responses that report success through isOk and keep a back-reference to the
 * request that produced them.
 */
package ru.pelraro.notify.core.requests.response;

import android.support.annotation.NonNull;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.Gsonable;

public abstract class ResponseBase<T extends RequestBase> implements Gsonable {

    /**
     * Being transient keeps the owner out of serialization; it stays null until setOwner is
     * called, so getOwner needs setOwner to run first.
     */
    private transient T owner;

    public abstract boolean isOk();

    @NonNull
    public T getOwner() {
        return owner;
    }

    public void setOwner(@NonNull T owner) {
        this.owner = owner;
    }
}
