/*
 * Serializable user profile whose public field names are used as the JSON keys, except
 * invitedById, which maps to "invited_by_id". The Gender constants are lowercase so they match
 * "male" and "female" by name.
 */
package ru.norrevel.shopper.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class User implements Serializable {

    public String id;
    public String first_name;
    public String last_name;
    public String phone;
    public Date date_of_birth;
    public Gender gender;
    public String referral_token;
    public String email;
    public String password;
    public String city_id;
    public String latitude;
    public String longitude;
    public String ref;
    public String device_id;

    @SerializedName("invited_by_id")
    public Integer invitedById;

    public enum Gender {
        male, female
    }

}
