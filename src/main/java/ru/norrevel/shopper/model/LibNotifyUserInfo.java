package ru.norrevel.shopper.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * Данные для передачи в библиотеку {@code :notify}.
 */
public final class LibNotifyUserInfo implements Serializable {

    /**
     * Конструктор для использования библиотечным движком десериалиации.
     */
    public LibNotifyUserInfo() {}

    /**
     * Конструктор, превращающий данные о профиле пользователя в нашем формате в нужный клиентам библиотеки нотификаций.
     *
     * @param profile данные о пользователе в нашем формате.
     */
    public LibNotifyUserInfo(@NonNull final Profile profile) {
        // Copies only id, e-mail and the two names, moving first_name and last_name into
        // camel-case fields. Profile values are not checked, so any of these can stay null.
        id = profile.id;
        email = profile.email;
        firstName = profile.first_name;
        lastName = profile.last_name;
    }

    /**
     * Every field may be null, and the no-argument constructor leaves all of them null.
     */
    @Nullable public String id;
    @Nullable public String email;
    @Nullable public String firstName;
    @Nullable public String lastName;

}
