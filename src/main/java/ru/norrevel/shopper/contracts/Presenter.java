package ru.norrevel.shopper.contracts;

import android.support.annotation.Nullable;

/**
 * Generic presenter that holds a nullable reference to its view.
 */
public interface Presenter<TView> {
    void setView(@Nullable TView view);
    @Nullable
    TView getView();
}
