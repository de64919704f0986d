package ru.norrevel.shopper.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Запрос на изменение данных профиля.
 */
public class ChangeUserRequest implements Serializable {

    /**
     * Final and created here, so user is never null. Callers fill in its fields in place.
     */
    @NonNull
    public final User user = new User();

}
