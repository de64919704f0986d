/*
 * Single-method callback that delivers one value of type T.
 */
package ru.norrevel.shopper.interfaces;

public interface Callback<T> {

    public void invoke(T response);
}
