/*
 * Declares the Retrofit endpoints of the shop backend and the request and response bodies they
 * exchange. Each method returns a Call that the caller must execute or enqueue. Authenticated
 * endpoints take the token as an X-Auth-Token header, which Retrofit omits when the value is null.
 * Relative paths resolve against the service's base URL, while paths starting with a slash keep
 * only its host. Body classes are plain field holders whose field names, or SerializedName values,
 * become the JSON keys, and several wrap their data in one named object.
 */
package ru.norrevel.shopper.interfaces;

import bratelio.mvp.model.City;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.models.ErrorResponse;
import network.models.PasswordRecoveryWrapper;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.norrevel.shopper.model.Banner;
import ru.norrevel.shopper.model.Bonus;
import ru.norrevel.shopper.model.ChangeUserRequest;
import ru.norrevel.shopper.model.EmailNotificationSetting;
import ru.norrevel.shopper.model.Event;
import ru.norrevel.shopper.model.Faq;
import ru.norrevel.shopper.model.Notification;
import ru.norrevel.shopper.model.Profile;
import ru.norrevel.shopper.model.Promotion;
import ru.norrevel.shopper.model.RequestType;
import ru.norrevel.shopper.model.Retailer;
import ru.norrevel.shopper.model.Section;

public interface NetApi {

    /**
     * Placing is turned into the query value through Retrofit's string conversion. Limit is a
     * primitive, so it is always sent.
     */
    @GET("banners")
    Call<Banner.ApiList> GetBanners(@Query("placing") Banner.Placing placing, @Query("limit") int limit);

    @GET("bonuses")
    Call<Bonus.ApiList> GetBonuses(@Header("X-Auth-Token") String token);

    @GET("sections")
    Call<Section.ApiList> GetSections();

    @GET("cities")
    Call<City.ApiList> GetCities();

    /**
     * The leading slash drops the base URL's versioned path, so this and the other /api/v1 paths
     * are resolved from the host root.
     */
    @GET("/api/v1/sections/{section_id}/promotions")
    Call<Promotion.ApiList> GetPromotionsBySection(@Header("X-Auth-Token") String token,
                                                   @Path("section_id") String section_id);

    @GET("/api/v1/sections/{section_id}/retailers/{retailer_id}/promotions")
    Call<Promotion.ApiList> GetPromotionsBySectionAndRetailer(@Header("X-Auth-Token") String token,
                                                              @Path("section_id") String category_id,
                                                              @Path("retailer_id") String retailer_id);

    @GET("/api/v1/retailers/{retailer_id}/promotions")
    Call<Promotion.ApiList> GetPromotionsByRetailer(@Header("X-Auth-Token") String token,
                                                    @Path("retailer_id") String retailer_id);

    @GET("promotions/{id}")
    Call<Promotion.ApiResult> GetPromotion(@Header("X-Auth-Token") String token,
                                           @Path("id") String id);

    /**
     * Call<Void> discards any response body, so success is read from the status code alone.
     */
    @PATCH("profile/password")
    Call<Void> PatchProfilePassword(@Header("X-Auth-Token") String token, @Body PatchProfilePasswordRequest request);

    @PATCH("profile")
    Call<Void> PatchProfile(@Header("X-Auth-Token") String token, @Body PatchProfileRequest request);

    @GET("request_types")
    Call<RequestType.ApiList> GetRequestTypes(@Header("X-Auth-Token") String token);

    /**
     * Overload of the listing above narrowed by type; the enum's string form fills the path
     * segment.
     */
    @GET("request_types/{type}")
    Call<RequestType.ApiList> GetRequestTypes(@Header("X-Auth-Token") String token,
                                              @Path("type") RequestType.Type type);

    @POST("request_types/{id}/requests")
    Call<Void> PostRequestTypeRequest(@Header("X-Auth-Token") String token,
                                      @Path("id") String id,
                                      @Body PostRequestTypeRequestRequest request);

    @PUT("actions/{id}/perform")
    Call<Void> PutActionsPerform(@Header("X-Auth-Token") String token,
                                 @Path("id") String id,
                                 @Body PutActionsPerformRequest request);

    @POST("requests/mobile_phone")
    Call<Void> CashOutMobile(@Header("X-Auth-Token") String token,
                             @Body CashOutMobileRequest request);

    @POST("users")
    Call<Void> RegisterUser(@Body ChangeUserRequest request);

    /**
     * Эндпоинт для восстановления пароля
     */
    @POST("/api/v1/profile/password_recovery")
    Call<ResponseBody> recoverPassword(@Body PasswordRecoveryWrapper recoveryWrapper);

    @GET("cart/retailers")
    Call<Retailer.ApiList> GetCartRetailers(@Header("X-Auth-Token") String token);

    @GET("cart/retailers/{id}/promotions")
    Call<Promotion.ApiList> GetCartRetailerPromotions(@Header("X-Auth-Token") String token, @Path("id") String retailer_id);

    @GET("cart/promotions")
    Call<Promotion.ApiList> GetCartPromotions(@Header("X-Auth-Token") String token);

    /**
     * Overload adding a sort order; Retrofit sends the enum constant's name, giving sort=reward or
     * sort=state.
     */
    @GET("cart/promotions")
    Call<Promotion.ApiList> GetCartPromotions(@Header("X-Auth-Token") String token,
                                              @Query("sort") cartPromotionSortOrder sortBy);

    @DELETE("cart/promotions/{id}")
    Call<Void> DeleteCartPromotion(@Header("X-Auth-Token") String token,
                                   @Path("id") String id);

    /**
     * Multipart form in which each list element becomes its own part under the array-style name,
     * and platform is one more text part. The quotes inside the photos part name close the name
     * and add filename="image.png" to each part's Content-Disposition. Every photo is therefore
     * sent as a file named image.png.
     */
    @Multipart
    @POST("cart/retailers/{id}/confirm_with_check")
    Call<Void> PostConfirmWithCheck(@Header("X-Auth-Token") String token,
                                    @Path("id") String id,
                                    @Part("promotion_ids[]") List<RequestBody> promotion_ids,
                                    @Part("photos[]\"; filename=\"image.png") List<RequestBody> photos,
                                    @Part("platform") RequestBody platform);

    @PUT("promotions/{id}/barcodes/check")
    Call<Void> PutPromotionBarcodeCheck(@Header("X-Auth-Token") String token,
                                        @Path("id") String id,
                                        @Body PutPromotionBarcodeCheckRequest request);

    @GET("retailers")
    Call<Retailer.ApiList> GetRetailers();

    @GET("/api/v1/sections/{id}/retailers ")
    Call<Retailer.ApiList> GetSectionRetailers(@Path("id") String section_id);

    @GET("cart/retailers/confirmable")
    Call<Retailer.ApiList> GetCartRetailersConfirmable(@Header("X-Auth-Token") String token);

    @GET("promotions")
    Call<Promotion.ApiList> GetPromotions(@Header("X-Auth-Token") String token);

    @GET("promotions/popular")
    Call<Promotion.ApiList> GetPromotionsPopular(@Header("X-Auth-Token") String token);

    @GET("profile/events")
    Call<Event.ApiList> GetEvents(@Header("X-Auth-Token") String token);

    @PUT("profile/events/mark_as_read")
    Call<Void> PostEventsMarkAsRead(@Header("X-Auth-Token") String token, @Body PostEventsMarkAsReadRequest request);

    @GET("faqs")
    Call<Faq.ApiList> GetFaqs();

    @GET("profile")
    Call<Profile.ApiResult> GetProfile(@Header("X-Auth-Token") String token);

    /**
     * The reply carries either token or error; a key missing from the JSON leaves that field null.
     */
    @POST("auth")
    Call<AuthResponse> Auth(@Body AuthRequest authRequest);

    @POST("auth/social")
    Call<AuthResponse> AuthSocial(@Body AuthSocialRequest authSocialRequest);

    @POST("profile/confirm_phone")
    Call<Void> PostConfirmPhone(@Header("X-Auth-Token") String token,
                                @Body ConfirmPhoneRequest request);

    @POST("profile/send_phone_confirmation")
    Call<Void> PostSendPhoneConfirmation(@Header("X-Auth-Token") String token);

    @POST("profile/email_confirmation")
    Call<Void> PostEmailConfirmation(@Header("X-Auth-Token") String token);

    @POST("profile/identities")
    Call<Void> PostProfileIdentity(@Header("X-Auth-Token") String token,
                                   @Body PostProfileIdentityRequest request);

    @GET("profile/email_notification_settings")
    Call<EmailNotificationSetting.ApiList> GetEmailNotificationSettings(@Header("X-Auth-Token") String token);

    @GET("profile/notifications")
    Call<Notification.ApiList> GetNotifications();

    @POST("profile/password_recovery")
    Call<Void> PostPasswordRecovery(@Body PasswordRecoveryRequest request);

    @POST("profile/referrals")
    Call<Void> PostReferrals(@Header("X-Auth-Token") String token,
                             @Body PostReferralsRequest request);

    @GET("users/check_email")
    Call<CheckEmailResponse> CheckEmail(@Query("email") String email);

    /**
     * Serializes as {"password_recovery":{"email":...}}. The constructor builds the nested object,
     * so callers only pass the email.
     */
    class PasswordRecoveryRequest {
        public Body password_recovery;

        public PasswordRecoveryRequest(String email) {
            password_recovery = new Body();
            password_recovery.email = email;
        }

        /**
         * Inside this class the name Body means this nested type, shadowing the imported Retrofit
         * annotation of the same name.
         */
        public class Body {
            public String email;
        }
    }

    /**
     * Same one-key wrapping as above: {"referral":{"email":...}}.
     */
    class PostReferralsRequest {
        public Referral referral;

        public PostReferralsRequest(String email) {
            referral = new Referral();
            referral.email = email;
        }

        public class Referral {
            public String email;
        }
    }

    /**
     * Body for PostProfileIdentity, with provider and token nested under identity.
     */
    class PostProfileIdentityRequest {
        public Identity identity;

        public PostProfileIdentityRequest(String provider, String token) {
            identity = new Identity();
            identity.provider = provider;
            identity.token = token;
        }

        public class Identity {
            public String provider;
            public String token;
        }
    }

    class AuthResponse {
        public String token;
        public ErrorResponse error;
    }

    class AuthRequest {
        public String email;
        public String password;

        public AuthRequest(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Has no constructor, so callers set token directly before posting.
     */
    class ConfirmPhoneRequest {
        public String token;
    }

    /**
     * Produces the same JSON shape as PostProfileIdentityRequest, but through the top-level
     * AuthSocialIdentity class.
     */
    class AuthSocialRequest {
        public AuthSocialIdentity identity;

        public AuthSocialRequest(String provider, String token) {
            identity = new AuthSocialIdentity(provider, token);
        }
    }

    class AuthSocialIdentity {
        public String provider;
        public String token;

        /**
         * No-argument constructor, so a deserializer can create an instance before filling its
         * fields.
         */
        public AuthSocialIdentity() {
        }

        public AuthSocialIdentity(String _provider, String _token) {
            provider = _provider;
            token = _token;
        }
    }

    /**
     * Carries advertisingId alongside the inherited token and error.
     */
    class AuthResponseWithAdvertising extends AuthResponse {
        public String advertisingId;
    }

    /**
     * The constructor creates an empty user, so callers set only the fields they change; every
     * other field stays null.
     */
    class PatchProfileRequest {
        public User user;

        public PatchProfileRequest() {
            user = new User();
        }

        public class User {
            /**
             * Fully qualified because this nested class is itself named User and would otherwise
             * shadow the model type.
             */
            public ru.norrevel.shopper.model.User.Gender gender;
            public Date date_of_birth;
            public String email;
            public String first_name;
            public String last_name;
            public String city_id;
            public String phone;
            public String user;
        }
    }

    class SignUpWithPhoneRequest {
        public String phone;

        public SignUpWithPhoneRequest(String phone) {
            this.phone = phone;
        }
    }

    /**
     * Empty common supertype for the two SMS-confirmation bodies, so either can be passed where
     * the base type is expected.
     */
    abstract class ConfirmSmsCodeBaseRequest {
    }

    class ConfirmSmsCodeRequest extends ConfirmSmsCodeBaseRequest {
        public String phone;
        public String code;
        public String device_id;
        public String invited_by_id;
        public String latitude;
        public String longitude;

        /**
         * Leaves invited_by_id, latitude and longitude null; callers assign them afterwards when
         * needed.
         */
        public ConfirmSmsCodeRequest(String phone, String code, String device_id) {
            this.phone = phone;
            this.code = code;
            this.device_id = device_id;
        }

        public ConfirmSmsCodeRequest(String phone, String code, String device_id, String invited_by_id) {
            this.invited_by_id = invited_by_id;
            this.phone = phone;
            this.code = code;
            this.device_id = device_id;
        }
    }

    /**
     * Holds the same fields as ConfirmSmsCodeRequest, but its only constructor requires
     * invited_by_id.
     */
    class ConfirmSmsCodeRequestWithInviteId extends ConfirmSmsCodeBaseRequest {
        public String phone;
        public String code;
        public String invited_by_id;
        public String latitude;
        public String longitude;
        public String device_id;

        public ConfirmSmsCodeRequestWithInviteId(String phone, String code, String device_id, String invited_by_id) {
            this.invited_by_id = invited_by_id;
            this.phone = phone;
            this.code = code;
            this.device_id = device_id;
        }
    }

    /**
     * Serializes as {"password":{"old":...,"new":...}} through the SerializedName overrides below.
     */
    class PatchProfilePasswordRequest {
        public Password password;

        public PatchProfilePasswordRequest(String oldPassword, String newPassword) {
            password = new Password();
            password.OldPassword = oldPassword;
            password.NewPassword = newPassword;
        }

        public class Password {
            @SerializedName("old")
            public String OldPassword;

            @SerializedName("new")
            public String NewPassword;
        }
    }

    /**
     * event_ids starts as an empty list, so callers add ids straight to it.
     */
    class PostEventsMarkAsReadRequest {
        public PostEventsMarkAsReadRequest() {
            event_ids = new ArrayList<>();
        }

        public List<String> event_ids;
    }

    class PostRequestTypeRequestRequest {
        public Request request;

        /**
         * The cast truncates toward zero: 99.9 becomes 99 and -0.5 becomes 0. The token field of
         * the request is left null.
         */
        public PostRequestTypeRequestRequest(double amount, String requisites) {
            request = new Request();
            request.amount = (int) amount;
            request.requisites = requisites;
        }

        public class Request {
            public int amount;
            public String requisites;
            public String token;

            public Request() {
            }
        }
    }

    class PutActionsPerformRequest implements Serializable {
        public String barcode;
        public String question_id;
        public String promo_code;
    }

    class TrackLinkRequest implements Serializable {

        /**
         * Builds {"click":{...}} by hand. addProperty stores JSON null for a null promotionId or
         * bannerId, so those keys are always present. advertising_id and section_id are left out
         * entirely when null.
         */
        public static JsonObject getRequestBody(
                String bannerId,
                String promotionId,
                String sectionId,
                String adId) {
            JsonObject requestObject = new JsonObject();
            JsonObject bannerObject = new JsonObject();
            bannerObject.addProperty("promotion_id", promotionId);
            bannerObject.addProperty("banner_id", bannerId);
            if (adId != null) {
                bannerObject.addProperty("advertising_id", adId);
            }
            if (sectionId != null) {
                bannerObject.addProperty("section_id", sectionId);
            }
            requestObject.add("click", bannerObject);
            return requestObject;
        }
    }

    /**
     * SerializedName renames the body key to request, and confirmCode is stored as token, giving
     * {"request":{"amount":...,"requisites":...,"token":...}}.
     */
    class CashOutMobileRequest {
        @SerializedName("request")
        Body body;

        public CashOutMobileRequest(int amount, String requisites, String confirmCode) {
            body = new Body(amount, requisites, confirmCode);
        }

        class Body {
            public Body(int amount, String requisites, String confirmCode) {
                this.amount = amount;
                this.requisites = requisites;
                this.token = confirmCode;
            }

            public int amount;
            public String requisites;
            public String token;
        }
    }

    /**
     * Flat body with no wrapper object, unlike the cash-out request above.
     */
    class CashOutOrderRequest {
        public CashOutOrderRequest(int product_id, int face, String email, String token) {
            this.product_id = product_id;
            this.face = face;
            this.email = email;
            this.token = token;
        }

        public int product_id;
        public int face;
        public String email;
        public String token;
    }

    /**
     * promotion_ids starts null while photos starts empty, and platform is fixed to android. The
     * multipart PostConfirmWithCheck call sends its own platform as a separate part.
     */
    class ConfirmWithCheckRequest {
        public List<String> promotion_ids;
        public List<String> photos;
        public String platform;

        public ConfirmWithCheckRequest() {
            photos = new ArrayList<>();
            platform = "android";
        }
    }

    class PutPromotionBarcodeCheckRequest {
        public String id;
        public String value;
    }

    /**
     * Constants are lowercase because Retrofit sends the constant name itself as the sort value.
     */
    enum cartPromotionSortOrder {
        reward,
        state
    }

    /**
     * email_exist is a boxed Boolean, so it stays null when the key is absent, rather than
     * defaulting to false.
     */
    class CheckEmailResponse {
        public Boolean email_exist;

        public CheckEmailResponse() {
        }
    }
}
