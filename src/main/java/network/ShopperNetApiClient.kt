/*
 * Exposes the shopper backend as static calls. On first use the companion object builds a single
 * ShopperNetApi proxy through ServiceGenerator. The functions forward to that proxy and return its
 * RxJava Observable or Single. Most pass their arguments straight through, while a few first build
 * the request: multipart parts for a QR upload, filter maps for promotions and retailers, and an
 * action id for adding to the cart. Some calls apply RxUtils.applySchedulers() themselves and the
 * rest leave threading to the caller; tokens come from the caller, except where
 * CommonExt.getSafeToken() supplies them.
 */
package network

import bratelio.mvp.model.City
import bratelio.mvp.model.CityWrapper
import android.location.Location
import chapters.faq.mvp.model.FaqWrapper
import chapters.qr_codes.QrValidationResponse
import com.google.gson.JsonObject
import extensions.CommonExt
import instruments.enums.InternalTargetSlug
import instruments.utils.RxUtils
import network.error_handle.exceptions.AddingToCartException
import network.request.ChangeSettingsRequest
import network.request.DeleteCartItemsRequest
import network.request.InfoRequestBody
import network.request.NewActivityRequest
import network.request.PromotionsPreviewAnalytRequest
import network.request.PromotionsWithFiltersRequest
import network.request.RetailersQueryRequest
import network.request.ShortSignUpRequest
import network.responses.AppInfoResponse
import network.responses.AttachStudentGamerResponse
import network.responses.ChangeProfileResponse
import network.responses.InvitationRewardResponse
import network.responses.PromotionResponse
import network.responses.RulesAndDocsResponse
import network.responses.SettingsResponse
import network.responses.SignUpResponse
import org.json.JSONObject
import retrofit2.Response
import ru.norrevel.shopper.interfaces.NetApi
import ru.norrevel.shopper.model.Action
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
 * The class has no members of its own; callers reach everything through the companion, as
 * ShopperNetApiClient.auth(...) or through its names make and make_2.
 */
class ShopperNetApiClient {

    companion object make {

        /**
         * The companion under the second name other callers use (ShopperNetApiClient.make_2).
         */
        @JvmField
        val make_2: make = this

        /**
         * The base URL is read only once, by the netApi initializer below. Companion initializers
         * run in declaration order, so this field and the init block must stay above netApi or the
         * service would be built before they run.
         */
        private var endpoint = "https://api.service.example/api/v2/"

        init {
            // This runs before netApi is created, so a value assigned here is the one the service
            // is built with. Assigning endpoint later has no effect on the existing proxy.
            endpoint = "https://api.service.example/api/v2/"
        }

        /**
         * This one proxy is created during companion initialization and shared by every call, so
         * all requests go to the same base URL.
         */
        private val netApi: ShopperNetApi = ServiceGenerator(endpoint).createService(ShopperNetApi::class.java)

        fun auth(mail: String, password: String): Observable<NetApi.AuthResponse> {
            return netApi.auth(NetApi.AuthRequest(mail, password))
        }

        /**
         * Wrapping the body in Response lets callers read the HTTP status and headers themselves;
         * getProfile below hands back only the parsed body.
         */
        fun getProfileResponse(authtoken: String):  Observable<Response<Profile.ApiResult>> {
            return netApi.getProfileResponse(authtoken)
        }

        fun getProfile(authtoken: String): Observable<Profile.ApiResult> {
            return netApi.getProfile(authtoken)
        }

        fun patchProfile(token: String, user: ChangeUserRequest): Observable<ChangeProfileResponse> {
            return netApi.changeUserProfile(token, user)
        }

        //getCartPromotions
        fun getCartPromotions(token: String): Observable<Response<Promotion.ApiList>> {
            return netApi.getCartPromotions(token)
        }

        /**
         * Unlike getCartPromotions above, this returns the parsed list directly with no Response
         * wrapper.
         */
        fun getPromotionsInCart(token: String): Observable<Promotion.ApiList> {
            return netApi.getPromotionsInCart(token)
        }

        fun getEvents(token: String): Observable<Response<Event.ApiList>> {
            return netApi.getEvents(token)
        }

        fun getEventsNew(token: String): Observable<EventsRespnse> {
            return netApi.getEventsNew(token)
        }

        fun postPasswordRecovery(request: NetApi.PasswordRecoveryRequest): Observable<Response<Void>> {
            return netApi.postPasswordRecovery(request)
        }

        fun registerUser(request: ShortSignUpRequest): Observable<Response<SignUpResponse>> {
            return netApi.registerUser(request)
        }

        /**
         * This overload differs from the one above only in the request type, so Kotlin picks it by
         * the argument's static type.
         */
        fun registerUser(request: ChangeUserRequest): Observable<Response<SignUpResponse>> {
            return netApi.registerUser(request)
        }

        /**
         * It calls registerUserNew and yields the parsed body, not a Response, so HTTP failures
         * reach the subscriber as errors.
         */
        fun registerNewUser(request: ChangeUserRequest): Observable<SignUpResponse> {
            return netApi.registerUserNew(request)
        }

        fun registerNewUserWithPhone(request: NetApi.SignUpWithPhoneRequest): Observable<Response<JSONObject>> {
            return netApi.registerUserWithPhone(request)
        }

        fun getInvitationReward(): Observable<InvitationRewardResponse> {
            return netApi.getInvitationRewardAmount()
        }

        fun confirmSmsCode(request: NetApi.ConfirmSmsCodeRequest): Observable<NetApi.AuthResponse> {
            return netApi.confirmSmsCode(request)
        }

        fun confirmSmsCodeRaw(request: NetApi.ConfirmSmsCodeRequest): Observable<Response<JsonObject>> {
            return netApi.confirmSmsCodeRaw(request)
        }

        fun changeUserProfile(token: String, request: ChangeUserRequest): Observable<ChangeProfileResponse> {
            return netApi.changeUserProfile(token, request)
        }

        fun sendPhoneConfirmation(token: String): Observable<Void> {
            return netApi.postSendPhoneConfirmation(token)
        }

        fun postConfirmPhone(authtoken: String, request: NetApi.ConfirmPhoneRequest): Observable<Any> {
            return netApi.postConfirmPhone(authtoken, request)
        }

        fun checkAppVersion(): Observable<AppInfoResponse> {
            return netApi.checkAppVersion()
        }

        fun getRequestTypes(token: String, type: RequestType.Type): Observable<RequestType.ApiList> {
            return netApi.getRequestTypes(token, type)
        }

        fun sendEmailConfirmation(token: String): Observable<Void> {
            return netApi.sendEmailConfirmation(token)
        }

        fun createMoneyProposalRequest(authtoken: String, id: String, request: NetApi.PostRequestTypeRequestRequest): Observable<Void> {
            return netApi.createMoneyProposalRequest(authtoken, id, request)
        }

        fun validateCheck(qrString: String?): Observable<QrValidationResponse> {
            // The token is not a parameter here: it is fetched from CommonExt.getSafeToken() at
            // call time, and a null qrString is passed on unchanged.
            return netApi.validateCheck(CommonExt.getSafeToken(), qrString)
        }

        /**
         * The receipt is sent as multipart form fields: a fixed device type, the raw QR string, a
         * manual-input flag and an optional city.
         */
        fun uploadQr(token: String, qrCode: String, cityId: String?, manualQrInput: Boolean): Observable<Response<Profile.ApiResult>> {

            // The same media type is used for every part created below.
            val mediaType = okhttp3.MediaType.parse("multipart/form-data")

            val desc = "android"

            val deviceType = okhttp3.RequestBody.create(mediaType, desc)
            val receipt = okhttp3.RequestBody.create(mediaType, qrCode)
            // The Boolean is sent as the text true or false.
            val manualQr = okhttp3.RequestBody.create(mediaType, manualQrInput.toString())
            // A null or empty cityId yields null instead of a part, and that null is passed to
            // uploadChecks as the city argument.
            val city_id = if (cityId.isNullOrEmpty()) null else okhttp3.RequestBody.create(mediaType, cityId)

            return netApi.uploadChecks(token, deviceType, receipt, city_id, manualQr)
        }

        fun getBanners(placing: Banner.Placing, limit: Int): Observable<Banner.ApiList> {
            return netApi.getBanners(placing, limit)
        }

        fun getNotifications(
                token: String,
                page: Int,
                perPage: Int
        ): Observable<Notification.ApiList> {
            // The notification list is read through getTransactionHistory with 1-based paging from
            // the caller.
            return netApi.getTransactionHistory(token, page, perPage)
        }

        fun getFAQs(): Observable<FaqWrapper> {
            return netApi.getFAQs()
        }

        fun getFAQsRaw(): Observable<Response<JSONObject>> {
            return netApi.getFAQsRaw()
        }

        /**
         * With the defaults, page 1 is requested with 10000 items per page, which asks for a
         * single large page.
         */
        fun getPromotions(
                token: String,
                query: String? = null,
                page: Int = 1,
                perPage: Int = 10000,
                params: PromotionsWithFiltersRequest? = null
        ): Observable<Promotion.ApiList> {
            // Only non-null filter fields become map entries. For example, cityId "5", retailerIds
            // null and withoutCounters true give {city_id=5, without_counters=true}. A null params
            // gives an empty map.
            val listParams =  params?.let {
                HashMap<String, Any>().apply {
                    params.cityId?.let { put("city_id", it)}
                    params.retailerIds?.let { put("retailer_ids", it)}
                    params.withoutCounters?.let { put("without_counters", it)}
                }
            } ?: mutableMapOf()

            // Any non-null query, even an empty one, selects the search endpoint; only a null
            // query falls through to the plain list.
            return query?.let { netApi.getPromotionsWithQuery(token, page, perPage, listParams, it) }
                    ?: netApi.getPromotions(token, page, perPage, listParams)
        }

        fun getPromotionsNoAuth(query: String? = null): Observable<Promotion.ApiList> {

            // The same null check picks the no-auth search over the no-auth list; no token is sent
            // either way.
            return query?.let {
                netApi.getPromotionsNoAuth(it)
            }
                    ?: netApi.getPromotionsNoAuth()

        }


        fun deleteCartItems(token: String, idsList: List<String>): Observable<Void> {
            val request = DeleteCartItemsRequest().apply {
                ids = idsList
            }
            // Threading is applied here, so subscribers get the result already configured by
            // RxUtils.applySchedulers().
            return netApi.deleteCartItems(token, request)
                    .compose(RxUtils.applySchedulers())
        }

        fun deletePromotionInCart(token: String, promo: Promotion): Observable<Void> {
            // Only the promotion's id is sent to the server.
            return netApi.deletePromotionInCart(token, promo.id)
        }

        fun getPromotionsByIds(token: String, commaSeparatedIds: String): Observable<Promotion.ApiList> {
            // The caller must join the ids with commas beforehand; the string is passed as is.
            return netApi.getPromotionsList(token, commaSeparatedIds)
                    .compose(RxUtils.applySchedulers())
        }

        fun getNotificationSettings(token: String): Observable<SettingsResponse> {
            return netApi.getNotificationSetting(token)
                    .compose(RxUtils.applySchedulers())
        }

        fun changeSettings(token: String, request: ChangeSettingsRequest): Observable<SettingsResponse> {
            return netApi.changeNotificationSetting(token, request)
                    .compose(RxUtils.applySchedulers())
        }

        fun getCities(): Observable<List<City>> {
            // The wrapper response is unwrapped to its cities list before the scheduler transform
            // is applied.
            return netApi.getCities()
                .map { it.cities }
                    .compose(RxUtils.applySchedulers())
        }

        fun getClosestCity(lat: String, lng: String): Observable<CityWrapper> {
            return netApi.getClosestCity(lat, lng)
        }

        fun authWithSocial(identity: NetApi.AuthSocialRequest): Observable<Response<NetApi.AuthResponse>>{
            return netApi.authWithSocial(identity)
        }

        fun getRetailers(
                token: String?,
                params: RetailersQueryRequest? = null
        ): Observable<Retailer.ApiList> {
            // Unlike getPromotions, the map is always created; a null params simply leaves it
            // empty.
            val listParams =  HashMap<String, Any>().apply {
                params?.let {
                    params.withoutCounters?.let {put("without_counters", it) }
                    params.cityId?.let {put("city_id", it)}
                }
            }

            // A null token is sent as an empty string, so the request is still made.
            return netApi.getRetailers(token ?: "", listParams)
        }

        fun addRetailerToFavorite(
                token: String,
                retailerId: String,
                cityId: String
        ): Observable<Retailer> {
            // The response is reduced to its favorite retailer, and deleteRetailerFromFavorite
            // below does the same.
            return netApi.addRetailerToFavorite(token, retailerId, cityId)
                        .map { it.favorite }
        }

        fun deleteRetailerFromFavorite(
                token: String,
                retailerId: String,
                cityId: String
        ): Observable<Retailer> {
            return netApi.deleteRetailerFromFavorite(token, retailerId, cityId)
                    .map { it.favorite }
        }

        fun getAllSections(): Observable<Section.ApiList> {
            return netApi.getAllSections()
        }


        // Single promotion raw API
        fun getPromotion(token: String?, promotionId: String): Observable<PromotionResponse> {
            // A null token is replaced by an empty string, as in getRetailers.
            return netApi.getPromotion(token ?: "", promotionId)
        }

        fun getPromotionsWithinSection(
                token: String?,
                sectionId: String,
                page: Int = 1,
                perPage: Int = 10000,
                params: PromotionsWithFiltersRequest?
        ): Observable<Promotion.ApiList> {

            // The filter map is built as in getPromotions, but there is no query branch and params
            // has no default, so callers must pass it, even as null.
            val listParams =  params?.let {
                HashMap<String, Any>().apply {
                    params.cityId?.let { put("city_id", it)}
                    params.retailerIds?.let { put("retailer_ids", it)}
                    params.withoutCounters?.let { put("without_counters", it)}
                }
            } ?: mutableMapOf()

            return netApi.getPromotionInSection(token ?: "", sectionId, page, perPage, listParams)
        }


//         Student gamer promotions
        fun getStudentGamerPromotions(
                token: String,
                type: InternalTargetSlug
        ): Observable<Promotion.ApiList> {
            // The check throws synchronously while the call is being made, not through the
            // Observable, so callers must catch IllegalArgumentException themselves.
            if (type != InternalTargetSlug.GILLETTE_GAMER && type != InternalTargetSlug.GILLETTE_STUDENT) {
                throw IllegalArgumentException("Bad arguments type -> Expected: GILLETTE_GAMER or GILLETTE_STUDENT")
            }
            // The request carries a single query entry whose key comes from type.specQuery and
            // whose value is true.
            return netApi.getStudentGamerPromotions(token, mapOf(type.specQuery to true))
        }

        fun attachStudentGamerToProfile(
                token: String,
                type: InternalTargetSlug,
                code: String
        ): Observable<AttachStudentGamerResponse> {
            // The same two-value guard as above also throws before any request is built.
            if (type != InternalTargetSlug.GILLETTE_GAMER && type != InternalTargetSlug.GILLETTE_STUDENT) {
                throw IllegalArgumentException("Bad arguments type -> Expected: GILLETTE_GAMER or GILLETTE_STUDENT")
            }
            // The type is sent as its string form lowercased with the default locale.
            return netApi.attachStudentGamertoProfile(token, type.toString().toLowerCase(), code)
        }


        fun getNearestCity(
                location: Location
        ): Observable<City> {
            // The coordinates are sent as Double.toString text and the reply is reduced to its
            // city.
            return netApi.getNearestCity(
                    location.latitude.toString(),
                    location.longitude.toString()
            ).map { it.city }
        }

        fun putActionsPerform(
                token: String?,
                promotion: Promotion,
                request: NetApi.PutActionsPerformRequest? = null
        ): Observable<Void> {
            // The loop keeps the id of the last action whose type is add. When there are several,
            // the later one overwrites the earlier ones.
            var s = ""
            promotion.actions.forEach { action ->
                if (action.type == Action.actionType.add) {
                    s = action.id
                }
            }

            // When no add action exists, the id stays empty and the failure arrives as an
            // AddingToCartException through onError, not as a thrown exception. A null request is
            // replaced by a default PutActionsPerformRequest().
            return if (s.isNotEmpty()) netApi.putActionsPerform(
                    token ?: "",
                    s,
                    request ?: NetApi.PutActionsPerformRequest()
            ) else Observable.error(AddingToCartException())
        }

        fun onBannerClick(bannerId: String): Observable<Void> {
            // Only the banner id is sent, with no token.
            return netApi.bannerClick(bannerId)
        }

        fun onTrackLink(token: String, requestBody: JsonObject): Observable<Void> {
            // The JSON body is forwarded as given, with the caller's token.
            return netApi.trackClick(token, requestBody)
        }

        fun getRulesAndConditionList(): Observable<RulesAndDocsResponse> {
            // The method is named for a list but forwards to getRulesDocNewest.
            return netApi.getRulesDocNewest()
        }

        fun createCashOuMobileRequest(token: String, request: NetApi.CashOutMobileRequest): Observable<Response<Profile.ApiResult>> {
            // The Response wrapper lets callers inspect the status of the cash-out request.
            return netApi.createCashOutMobileRequest(token, request)
        }

        fun sendSmsForCashOutRequest(authtoken: String): Observable<Response<Profile.ApiResult>> {
            return netApi.sendSmsForCashOutRequest(authtoken)
        }

        fun createCashOutVKRequest(authtoken: String, request: VKPayRequest): Observable<Response<Void>>{
            // The Response wrapper lets the caller read the HTTP status, since the body is Void.
            return netApi.createCashOutVKRequest(authtoken, request)
            
        }
        //new analytics activity
        fun createNewAnalitycActivity(request: NewActivityRequest): Single<Any> {
            // The analytics call takes its token from CommonExt.getSafeToken() and returns a
            // Single, unlike most calls here.
            return netApi.createNewAnalyticActivity(CommonExt.getSafeToken(), request)
        }

        fun createPromotionsPreviewActivity(ids: List<String>): Single<Any> {
            // The id list is wrapped in PromotionsPreviewAnalytRequest, and the token again comes
            // from CommonExt.getSafeToken().
            return netApi.createPromotionsPreviewActivity(
                    CommonExt.getSafeToken(),
                    PromotionsPreviewAnalytRequest(ids)
            )
        }

        fun sendInfo(authtoken: String, info: InfoRequestBody): Single<Void>  {
            // sendInfo and deleteInfo send the same InfoRequestBody type and differ only in the
            // ShopperNetApi method they call.
            return netApi.sendInfo(authtoken, info)
        }

        fun deleteInfo(authToken: String, info: InfoRequestBody): Single<Void> {
            return netApi.deleteInfo(authToken, info)
        }

        fun getStatus(): Observable<StatusResponse>{
            // No token or arguments are sent.
            return netApi.getStatus()
        }
    }
}
