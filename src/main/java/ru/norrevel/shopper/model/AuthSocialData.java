package ru.norrevel.shopper.model;

import java.util.Date;

/**
 * Данные для доступа через API сервиса social
 */
public class AuthSocialData {

    public String provider; // ID of the social provider
    public String uid; // Unique ID by provider

    public String first_name; // User first name
    public String last_name; // User last name
    public String email; // User email
    public User.Gender gender; // User gender
    public Date date_of_birth; // User date of birth

    /**
     * A non-static inner class, so every instance belongs to an enclosing AuthSocialData.
     */
    public class AuthSocialNotFoundResponse {
        public AuthSocialData social_data;
    }

}
