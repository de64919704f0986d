/*
 * Holds the user's profile as Gson maps it from API JSON, with @SerializedName linking snake_case
 * keys to camelCase fields, and derives display and status values from it. The copy constructor
 * duplicates every field, including the private reward and the two flags, by reference.
 * getEmailWithUnconfirmed builds on isEmailUnconfirmed, and isProfileFull builds on
 * isPhoneConfirmed. The nested Account formats balances, and ApiResult wraps the profile object of
 * a response.
 */
package ru.norrevel.shopper.model;

import com.google.gson.annotations.SerializedName;

import instruments.enums.UserTypeEnum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Данные профиля.
 */
public class Profile implements Serializable {

    public String id; // Unique ID of user
    public String first_name; // First name
    public String last_name; // Last name
    public String email; // Mail
    public String unconfirmed_email; // Unconfirmed Mail
    public Boolean confirmed; // Mail approved
    public User.Gender gender; // Gender
    public Date date_of_birth; // Date of Birth
    public Boolean password_present; // Password installed
    public String invitation_token;
    public String phone; // Phone
    public Boolean phone_confirmed; // Phone confirmed
    @SerializedName("phone_confirmed_at")
    public Date phoneConfirmedAt; // Date phone confirmed
    public Boolean byOffer;
    public Boolean newbie;
    @SerializedName("referral_link")
    public String referralLink;

    @SerializedName("user_type")
    public UserTypeEnum userType;

    @SerializedName("minimum_cash_out")
    public Integer minCashOut;

    @SerializedName("minimum_certificate")
    public Integer minCertificate;

    public bratelio.mvp.model.City city;
    public Identity[] identities;

    /**
     * Gson can fill this from a reward key; it is set here only through setReward or the copy
     * constructor, and toString leaves it out.
     */
    private String reward;

    @Override
    public String toString() {
        // Lists each mapped field except reward. Identities print element by element via
        // Arrays.toString, while account prints Object's default form because Account has no
        // toString.
        return "Profile{" +
                "id='" + id + '\'' +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", email='" + email + '\'' +
                ", unconfirmed_email='" + unconfirmed_email + '\'' +
                ", confirmed=" + confirmed +
                ", gender=" + gender +
                ", date_of_birth=" + date_of_birth +
                ", password_present=" + password_present +
                ", invitation_token='" + invitation_token + '\'' +
                ", phone='" + phone + '\'' +
                ", phone_confirmed=" + phone_confirmed +
                ", phoneConfirmedAt=" + phoneConfirmedAt +
                ", byOffer=" + byOffer +
                ", newbie=" + newbie +
                ", referralLink='" + referralLink + '\'' +
                ", userType=" + userType +
                ", minCashOut=" + minCashOut +
                ", minCertificate=" + minCertificate +
                ", city=" + city +
                ", identities=" + Arrays.toString(identities) +
                ", account=" + account +
                ", isGamerGillette=" + isGamerGillette +
                ", isStudentGillette=" + isStudentGillette +
                '}';
    }

    public Account account;

    /** Подтвержден ли аккаунт в gillette. */
    @SerializedName("gillette_gamer")
    private boolean isGamerGillette;

    /** Подтвержден ли аккаунт в gillette. */
    @SerializedName("gillette_student")
    private boolean isStudentGillette;

    /**
     * Leaves every field at its Java default; deserialization or the setters fill it in.
     */
    public Profile() {}

    /**
     * Конструктор копирования.
     *
     * @param p профиль, из данных которого создается копия.
     */
    public Profile(@NotNull final Profile p) {
        // Copies references, not contents: date_of_birth, phoneConfirmedAt, identities, city and
        // account end up shared with p, so changing one of those objects affects both profiles.
        id = p.id;
        first_name = p.first_name;
        last_name = p.last_name;
        email = p.email;
        unconfirmed_email = p.unconfirmed_email;
        confirmed = p.confirmed;
        gender = p.gender;
        date_of_birth = p.date_of_birth;
        password_present = p.password_present;
        invitation_token = p.invitation_token;
        phone = p.phone;
        phone_confirmed = p.phone_confirmed;
        phoneConfirmedAt = p.phoneConfirmedAt;
        byOffer = p.byOffer;
        newbie = p.newbie;
        referralLink = p.referralLink;
        userType = p.userType;
        minCashOut = p.minCashOut;
        minCertificate = p.minCertificate;
        city = p.city;
        identities = p.identities;
        account = p.account;
        isGamerGillette = p.isGamerGillette;
        isStudentGillette = p.isStudentGillette;
        reward = p.reward;
    }

    public String getPhone() { return phone; }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public boolean isGamerGillette() {
        return isGamerGillette;
    }

    public void setGamerGillette(boolean gamerGillette) {
        isGamerGillette = gamerGillette;
    }

    public Date getPhoneConfirmedAt() {
        return phoneConfirmedAt;
    }

    public void setPhoneConfirmedAt(Date phoneConfirmedAt) {
        this.phoneConfirmedAt = phoneConfirmedAt;
    }

    public boolean isStudentGillette() {
        return isStudentGillette;
    }

    public void setStudentGillette(boolean studentGillette) {
        isStudentGillette = studentGillette;
    }

    /**
     * Inner class, so each instance keeps a link to an enclosing Profile. Its formatters round
     * half up to whole numbers in the default locale: 99.5 gives "100".
     */
    public class Account implements Serializable {

        public double available;
        public double pending_debits_sum;
        public double approved_debits_sum;
        public double pending_credits_sum;

        public String getMyBalanceDisplayText() {
            return String.format("%.0f", available);
        }

        public String getProcessingDisplayText() {
            return String.format("%.0f", pending_debits_sum);
        }

        public String getGatheredDisplayText() {
            return String.format("%.0f", approved_debits_sum);
        }
    }

    /**
     * Same provider and uid pair as in AuthSocialData, plus its own id; Profile.toString prints it
     * in Object's default form.
     */
    public static class Identity implements Serializable {
        public String id;
        public String uid;
        public String provider;
    }

    /** Является ли полезной нагрузкой ответа апи на запрос первоначального пользователя. */
    public static class ApiResult {
        public Profile profile;
    }

    public Boolean getByOffer() {
        return byOffer;
    }

    public void setByOffer(Boolean value) {
        this.byOffer = value;
    }

    public Integer getMinCashOut() {
        return minCashOut;
    }

    public void setMinCashOut(Integer value) {
        this.minCashOut = value;
    }

    public Integer getMinCertificate() {
        return minCertificate;
    }

    public void setMinCertificate(Integer value) {
        this.minCertificate = value;
    }

    public Identity[] getIdentities() {
        return identities;
    }

    public void setIdentities(Identity[] value) {
        this.identities = value;
    }

    public UserTypeEnum getUserType() {
        return userType;
    }

    public void setUserType(UserTypeEnum value) {
        this.userType = value;
    }

    /**
     * Полное имя.
     * @return полное имя.
     */
    public String getFullName() {
        // Both names must be non-null, or the result is null. trim drops the joining space when
        // one part is empty, so "Ann" and "" give "Ann".
        if (first_name != null && last_name != null) {
            return (first_name + " " + last_name).trim();
        }

        return null;
    }

    /**
     * E-mail не подтвержден - т.к. не подтвержден или есть неподтвержденный.
     * @return входит ли e-mail в список неподтвержденных
     */
    public boolean isEmailUnconfirmed() {
        // A false confirmed flag decides first. When confirmed is true, a non-empty
        // unconfirmed_email still makes the result true. confirmed is unboxed, so it must be set
        // before calling; isEmailConfirmed and isPhoneConfirmed unbox the same way.
        if (!confirmed) {
            return true;
        }

        return (unconfirmed_email != null && !unconfirmed_email.isEmpty());
    }

    /**
     * E-mail подтвержден
     * @return входит ли e-mail в список подтвержденных
     */
    public boolean isEmailConfirmed() {
        return confirmed;
    }

    /**
     * Получение E-mail с учетом неподтвержденного.
     * @return E-mail.
     */
    public String getEmailWithUnconfirmed() {
        // Prefers a non-empty pending address whenever isEmailUnconfirmed holds, and falls back to
        // email otherwise.
        return isEmailUnconfirmed() && unconfirmed_email != null && !unconfirmed_email.isEmpty()
                ? unconfirmed_email : email;
    }

    /**
     * Подтврежден ли телефон
     * @return Входит ли телефон в список подтвержденных
     */
    public boolean isPhoneConfirmed() {
        return phone_confirmed;
    }

    /**
     * Полностью ли заполнен профиль
     * @return Полностью ли заполнен профиль
     */
    public boolean isProfileFull() {
        // Both names need non-blank text after trimming, phone must be present and confirmed,
        // gender and date_of_birth must be set, and either address is enough. An empty phone
        // string still passes the phone check.
        return first_name != null && !first_name.trim().equals("")
                && last_name != null && !last_name.trim().equals("")
                && date_of_birth != null
                && phone != null && isPhoneConfirmed()
                && (email != null || unconfirmed_email != null)
                && gender != null;
    }

    /**
     * Получение номера телефона в приемлемом формате.
     *
     * @return номер телефона в формате "+0 (000) 000-0000".
     */
    public String getPhoneFormatted() {
        // Only 11-character values are split 1+3+3+4: "12345678901" gives "+1 (234) 567-8901". Any
        // other length, or null, comes back unchanged.
        if (phone != null && phone.length() == 11) {
            return String.format("+%s (%s) %s-%s", phone.substring(0, 1), phone.substring(1, 4), phone.substring(4, 7),
                    phone.substring(7, 11));
        }

        return phone;
    }

}
