/*
 * Declares the HTTP endpoints of the shopping backend as a Retrofit interface, so a Retrofit
 * instance can generate the client that builds each request from these annotations. Methods that
 * need a signed-in user take the token as an X-Auth-Token header parameter on every call, because
 * nothing here stores it. Most calls return an RxJava 1 Observable and a few return a Single. A
 * bare result type makes a non-2xx reply arrive as an error, while a Response wrapper delivers the
 * status code and error body as a normal value. Several endpoints are declared twice, once parsed
 * and once raw.
 */
package network

import bratelio.mvp.model.CityWrapper

import chapters.faq.mvp.model.FaqWrapper
import chapters.qr_codes.QrValidationResponse

import com.google.gson.JsonObject

import java.util.HashMap

import network.request.ChangeSettingsRequest
import network.request.DeleteCartItemsRequest
import network.request.InfoRequestBody
import network.request.NewActivityRequest
import network.request.PromotionsPreviewAnalytRequest
import network.request.ShortSignUpRequest
import network.responses.AppInfoResponse
import network.responses.AttachStudentGamerResponse
import network.responses.ChangeProfileResponse
import network.responses.CitiesResponse
import network.responses.FavoritesResponse
import network.responses.InvitationRewardResponse
import network.responses.NearestCityResponse
import network.responses.PromotionResponse
import network.responses.RulesAndDocsResponse
import network.responses.SettingsResponse
import network.responses.SignUpResponse

import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import ru.norrevel.shopper.interfaces.NetApi
import ru.norrevel.shopper.model.Banner
import ru.norrevel.shopper.model.ChangeUserRequest
import ru.norrevel.shopper.model.Event
import ru.norrevel.shopper.model.Notification
import ru.norrevel.shopper.model.Profile
import ru.norrevel.shopper.model.Promotion
import ru.norrevel.shopper.model.RequestType
import ru.norrevel.shopper.model.Retailer
import ru.norrevel.shopper.model.Section
import ru.norrevel.shopper.model.StatusResponse
import ru.norrevel.shopper.model.VKPayRequest
import ru.norrevel.shopper.model.responses.EventsRespnse

import rx.Observable
import rx.Single

/**
 * Retrofit rejects parameter types that contain wildcards, and Kotlin would compile Map<String,
 * Any> parameters to Map<String, ? extends Object>, so wildcard generation is suppressed for the
 * whole interface.
 */
@JvmSuppressWildcards
interface ShopperNetApi {

    /**
     * Needs no token, so it can be called before any sign-in.
     */
    @GET("status")
    fun getStatus(): Observable<StatusResponse>

    /**
     * Coordinates are passed as strings and sent as they are; the same endpoint is also declared
     * as getClosestCity with a different result model.
     */
    @GET("cities/closest")
    fun getNearestCity(@Query("latitude") lat: String,
                       @Query("longitude") lng: String): Observable<NearestCityResponse>

    @GET("sections")
    fun getAllSections(): Observable<Section.ApiList>

    /**
     * A non-2xx reply reaches the subscriber as an error rather than as an AuthResponse.
     */
    @POST("auth")
    fun auth(@Body request: NetApi.AuthRequest): Observable<NetApi.AuthResponse>

    /**
     * The three registration methods post to the same path; the two overloads share a name and are
     * told apart only by the body type.
     */
    @POST("users")
    fun registerUser(@Body request: ShortSignUpRequest): Observable<Response<SignUpResponse>>

    @POST("users")
    fun registerUser(@Body request: ChangeUserRequest): Observable<Response<SignUpResponse>>

    /**
     * Unlike the overloads above, this one unwraps the body, so an HTTP error surfaces as an Rx
     * error instead of a Response to inspect.
     */
    @POST("users")
    fun registerUserNew(@Body request: ChangeUserRequest): Observable<SignUpResponse>

    @POST("requests/mobile_phone")
    fun createCashOutMobileRequest(@Header("X-Auth-Token") authtoken: String, @Body request: NetApi.CashOutMobileRequest): Observable<Response<Profile.ApiResult>>

    /**
     * The id is substituted into the URL path and the reply body is discarded.
     */
    @POST("request_types/{id}/requests")
    fun createMoneyProposalRequest(@Header("X-Auth-Token") authtoken: String, @Path("id") id: String, @Body request: NetApi.PostRequestTypeRequestRequest): Observable<Void>

    @POST("requests/vk_pay")
    fun createCashOutVKRequest(@Header("X-Auth-Token") authToken: String,
                               @Body request: VKPayRequest): Observable<Response<Void>>

    /**
     * Wrapped in Response so the caller can read the status code, since the body type alone tells
     * nothing about failure.
     */
    @POST("auth/sms")
    fun registerUserWithPhone(@Body request: NetApi.SignUpWithPhoneRequest): Observable<Response<JSONObject>>

    /**
     * Parsed variant of the confirmation call; confirmSmsCodeRaw below hits the same endpoint but
     * keeps the status and an untyped Gson body.
     */
    @POST("auth/sms/confirm")
    fun confirmSmsCode(@Body request: NetApi.ConfirmSmsCodeRequest): Observable<NetApi.AuthResponse>

    @POST("auth/sms/confirm")
    fun confirmSmsCodeRaw(@Body request: NetApi.ConfirmSmsCodeRequest): Observable<Response<JsonObject>>


    /**
     * POST with no body; the token header alone identifies the user.
     */
    @POST("profile/send_billing_request_token")
    fun sendSmsForCashOutRequest(@Header("X-Auth-Token") authtoken: String): Observable<Response<Profile.ApiResult>>

    @POST("profile/confirm_phone")
    fun postConfirmPhone(@Header("X-Auth-Token") authtoken: String, @Body request: NetApi.ConfirmPhoneRequest): Observable<Any>

    @POST("profile/send_phone_confirmation")
    fun postSendPhoneConfirmation(@Header("X-Auth-Token") authtoken: String): Observable<Void>

    /**
     * No token, because this runs for a user who cannot sign in.
     */
    @POST("profile/password_recovery")
    fun postPasswordRecovery(@Body request: NetApi.PasswordRecoveryRequest): Observable<Response<Void>>

    /**
     * getProfile errors on a non-2xx reply, while getProfileResponse below exposes the status code
     * for the same request.
     */
    @GET("profile")
    fun getProfile(@Header("X-Auth-Token") authtoken: String): Observable<Profile.ApiResult>

    @GET("profile")
    fun getProfileResponse(@Header("X-Auth-Token") authtoken: String): Observable<Response<Profile.ApiResult>>


    /**
     * PATCH sends only what the ChangeUserRequest holds, so the request carries just the changed
     * profile data.
     */
    @PATCH("profile")
    fun changeUserProfile(@Header("X-Auth-Token") token: String, @Body newInfo: ChangeUserRequest): Observable<ChangeProfileResponse>

    /**
     * Despite its name this reads the paged profile notifications; page and per_page are sent as
     * query parameters.
     */
    @GET("profile/notifications")
    fun getTransactionHistory(@Header("X-Auth-Token") authtoken: String,
                              @Query("page") page: Int,
                              @Query("per_page") perPage: Int): Observable<Notification.ApiList>

    /**
     * getEvents exposes the HTTP status, and getEventsNew below returns the parsed body only.
     */
    @GET("profile/events")
    fun getEvents(@Header("X-Auth-Token") authtoken: String): Observable<Response<Event.ApiList>>

    @GET("profile/events")
    fun getEventsNew(@Header("X-Auth-Token") authtoken: String): Observable<EventsRespnse>

    @POST("profile/email_confirmation")
    fun sendEmailConfirmation(@Header("X-Auth-Token") authtoken: String): Observable<Void>


    /**
     * Extra filters in params are added as further query parameters next to page and per_page,
     * each value turned into a string.
     */
    @GET("promotions")
    fun getPromotions(@Header("X-Auth-Token") authtoken: String,
                      @Query("page") page: Int,
                      @Query("per_page") perPage: Int,
                      @QueryMap params: Map<String, Any>): Observable<Promotion.ApiList>

    /**
     * Same as getPromotions plus a free-text query parameter.
     */
    @GET("promotions")
    fun getPromotionsWithQuery(@Header("X-Auth-Token") authtoken: String,
                               @Query("page") page: Int,
                               @Query("per_page") perPage: Int,
                      @QueryMap params: Map<String, Any>,
                      @Query("query") query: String): Observable<Promotion.ApiList>

    /**
     * Each map entry becomes a query parameter whose value is the string form of its Boolean.
     */
    @GET("promotions")
    fun getStudentGamerPromotions(@Header("X-Auth-Token") token: String,
                                  @QueryMap map: Map<String, Boolean>): Observable<Promotion.ApiList>

    /**
     * Both no-auth overloads send no token; the second adds only the query text.
     */
    @GET("promotions")
    fun getPromotionsNoAuth(): Observable<Promotion.ApiList>

    @GET("promotions")
    fun getPromotionsNoAuth(@Query("query") text: String): Observable<Promotion.ApiList>


    /**
     * The section id fills the path segment, and paging and filters work as in getPromotions.
     */
    @GET("sections/{section_id}/promotions")
    fun getPromotionInSection(@Header("X-Auth-Token") token: String,
                              @Path("section_id") sectionId: String,
                              @Query("page") page: Int,
                              @Query("per_page") perPage: Int,
                              @QueryMap params: Map<String, Any>): Observable<Promotion.ApiList>
    
    /**
     * Integer ids are written into the path through their string form.
     */
    @GET("subsections/{subsection_id}/retailers/{retailer_id}/promotions")
    fun getPromotionsWithinMarketAndSubSect(
            @Header("X-Auth-Token") token: String,
            @Path("subsection_id") subsId: Int,
            @Path("retailer_id") retailerId: Int
    ): Observable<Promotion.ApiList>

    @GET("retailers")
    fun getRetailers(@Header("X-Auth-Token") token: String,
                     @QueryMap params: Map<String, Any>): Observable<Retailer.ApiList>

    /**
     * All requested ids travel as a single query value, so the caller builds that string.
     */
    @GET("promotions")
    fun getPromotionsList(@Header("X-Auth-Token") token: String, @Query("ids") ids: String): Observable<Promotion.ApiList>

    @GET("cart/promotions")
    fun getPromotionsInCart(@Header("X-Auth-Token") authtoken: String): Observable<Promotion.ApiList>

    /**
     * Same endpoint as getPromotionsInCart, but wrapped so the status code is visible.
     */
    @GET("cart/promotions")
    fun getCartPromotions(@Header("X-Auth-Token") authtoken: String): Observable<Response<Promotion.ApiList>>

    @HTTP(method = "DELETE", path = "cart/promotions/destroy_all", hasBody = true)
    fun deleteCartItems(@Header("X-Auth-Token") token: String,
                        @Body request: DeleteCartItemsRequest): Observable<Void>

    /**
     * Removes one cart promotion by its id in the path.
     */
    @DELETE("cart/promotions/{id}")
    fun deletePromotionInCart(@Header("X-Auth-Token") authtoken: String, @Path("id") promotionId: String): Observable<Void>

    /**
     * The enum value is written into the path in its string form.
     */
    @GET("request_types/{type}")
    fun getRequestTypes(@Header("X-Auth-Token") authtoken: String, @Path("type") type: RequestType.Type): Observable<RequestType.ApiList>

    /**
     * Banners need no token; placing and limit are the only query parameters.
     */
    @GET("banners")
    fun getBanners(@Query("placing") placing: Banner.Placing, @Query("limit") limit: Int): Observable<Banner.ApiList>

    /**
     * PUT with a body, the action id in the path and no reply body kept.
     */
    @PUT("actions/{id}/perform")
    fun putActionsPerform(@Header("X-Auth-Token") authtoken: String,
                          @Path("id") id: String,
                          @Body request: NetApi.PutActionsPerformRequest): Observable<Void>

    /**
     * Fetches one promotion by id, with the id in the path.
     */
    @GET("promotions/{id}")
    fun getPromotion(@Header("X-Auth-Token") token: String,
                     @Path("id") promotionId: String): Observable<PromotionResponse>

    /**
     * The fixed for_list=1 query is part of the relative URL, so every call sends it.
     */
    @GET("rules_docs?for_list=1")
    fun getRulesDocNewest(): Observable<RulesAndDocsResponse>

    /**
     * Sends retailer_id and city_id as a form-encoded body, not as JSON.
     */
    @FormUrlEncoded
    @POST("retailers/favorites")
    fun addRetailerToFavorite(@Header("X-Auth-Token") token: String,
                              @Field("retailer_id") retailerId: String,
                              @Field("city_id") cityId: String): Observable<FavoritesResponse>

    /**
     * Unlike the add call, city_id goes in the query string here because this DELETE has no body.
     */
    @DELETE("retailers/favorites/{id}")
    fun deleteRetailerFromFavorite(@Header("X-Auth-Token") token: String,
                           @Path("id") retailerId: String,
                           @Query("city_id") cityId: String): Observable<FavoritesResponse>

    /**
     * City list needs no token.
     */
    @GET("cities")
    fun getCities(): Observable<CitiesResponse>

    @GET("cities/closest")
    fun getClosestCity(
            @Query("latitude") lat: String,
            @Query("longitude") lng: String
    ): Observable<CityWrapper>


    /**
     * getFAQs parses the FAQ model, and getFAQsRaw asks for the same endpoint as a Response.
     */
    @GET("faqs")
    fun getFAQs(): Observable<FaqWrapper>

    @GET("faqs")
    fun getFAQsRaw(): Observable<Response<JSONObject>>


    /**
     * A Single emits one result or one error; the body type is Any, so no reply model is bound.
     */
    @POST("activities/batch_create_promotion_preview_view")
    fun createPromotionsPreviewActivity(@Header("X-Auth-Token") token: String,
                                        @Body request: PromotionsPreviewAnalytRequest): Single<Any>

    /**
     * Posts one analytics activity, with results handled as in the batch call above.
     */
    @POST("activities")
    fun createNewAnalyticActivity(@Header("X-Auth-Token") token: String,
                                        @Body request: NewActivityRequest): Single<Any>



    // Settings APIs

    @GET("profile/notification_settings")
    fun getNotificationSetting(@Header("X-Auth-Token") token: String): Observable<SettingsResponse>


    /**
     * The new settings go in the PATCH body, and the updated settings come back.
     */
    @PATCH("profile/notification_settings")
    fun changeNotificationSetting(@Header("X-Auth-Token") token: String,
                                  @Body request: ChangeSettingsRequest):
            Observable<SettingsResponse>

    /**
     * Sends each setting as a query parameter instead of a body; the concrete HashMap type is what
     * Retrofit receives.
     */
    @PATCH("profile/notification_settings")
    @Deprecated(message = "temporary method")
    fun changeNotificationSettingOld(@Header("X-Auth-Token") token: String,
                                  @QueryMap request: HashMap<String, Boolean>):
            Observable<SettingsResponse>


    // Student Gamer APIs

    @POST("profile/attach_{path}")
    fun attachStudentGamertoProfile(@Header("X-Auth-Token") token: String,
                                    @Path("path") path: String,
                                    @Query("code") code: String): Observable<AttachStudentGamerResponse>


    // Reward APIs

    @GET("billing/rewards/invitation")
    fun getInvitationRewardAmount(): Observable<InvitationRewardResponse>


    // App version APIs

    @GET("mobile_app/info/android")
    fun checkAppVersion(): Observable<AppInfoResponse>


    // Detect checks

    @Multipart
    @POST("checks")
    fun uploadChecks(@Header("X-Auth-Token") token: String,
                     @Part("platform") platform: RequestBody,
                     @Part("qr_string") qrData: RequestBody,
                     @Part("city_id") cityId: RequestBody?,
                     @Part("manual_qr_input") manualQrInput: RequestBody): Observable<Response<Profile.ApiResult>>

    /**
     * Form-encoded, and Retrofit leaves out a null qr_string, so a null code sends no field at
     * all.
     */
    @FormUrlEncoded
    @POST("checks/validation")
    fun validateCheck(@Header("X-Auth-Token") token: String,
                      @Field("qr_string") qrCode: String?): Observable<QrValidationResponse>


    // Miscellaneous new APIs

   @POST("auth/social")
   fun authWithSocial(@Body identity: NetApi.AuthSocialRequest): Observable<Response<NetApi.AuthResponse>>



    // Push info

    @POST("devices")
    fun sendInfo(@Header("X-Auth-Token") authToken: String,
                          @Body requestBody: InfoRequestBody): Single<Void>

    @HTTP(method = "DELETE", path = "session", hasBody = true)
    fun deleteInfo(@Header("X-Auth-Token") authToken: String,
                            @Body requestBody: InfoRequestBody): Single<Void>

    /**
     * Records a banner click with the id in the path; no token header is sent.
     */
    @GET("banners/{id}/click")
    fun bannerClick(@Path("id") bannerId: String): Observable<Void>

    /**
     * The body is a free-form Gson JsonObject, so callers choose its fields without a request
     * class.
     */
    @POST("click_trackings")
    fun trackClick(@Header("X-Auth-Token") token: String, @Body request: JsonObject): Observable<Void>



}
