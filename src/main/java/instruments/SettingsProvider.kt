/*
 * Persists session and user settings in a private SharedPreferences file, with a typed getter or
 * setter per key from the companion object. Most writes use apply, which updates memory at once
 * and writes to disk in the background. The token, notification permission, Firebase token and
 * notification user info use commit, which writes synchronously and returns success. The profile
 * lives only in memory, and UserTypeManager reads token and profile from here to classify the
 * user.
 */
package instruments

import bratelio.mvp.model.City
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import extensions.log
import instruments.deeplinks.LinksTrackingManager
import kotlin.jvm.JvmField
import ru.norrevel.shopper.model.LibNotifyUserInfo
import ru.norrevel.shopper.model.Profile

class SettingsProvider(context: Context) {
    private val sharedPreferences: SharedPreferences
    @JvmField
    val trackingLinks = LinksTrackingManager
    /**
     * Held only in memory and never written to preferences. The JVM setter is renamed because the
     * explicit setProfile below would otherwise clash with the generated setter signature.
     */
    var profile: Profile? = null
        @JvmName("setProfileValue") set

    /**
     * The setter form that Kotlin and Java callers write.
     */
    fun setProfile(profile: Profile?) {
        this.profile = profile
    }

    /**
     * An absent key yields the empty-string default, so the non-null assertion holds.
     */
    var lastPromoSearchQuery: String
        get() = sharedPreferences.getString(LAST_PROMO_QUERY, "")!!
        set(query) = saveInPrefs(LAST_PROMO_QUERY, query)

    init {
        sharedPreferences = context.getSharedPreferences("context", Context.MODE_PRIVATE)
    }

    private fun setParamStringValue(key: String, value: String?) =
        sharedPreferences.edit().putString(key, value).apply()

    private fun setParamBooleanValue(key: String, value: Boolean) =
        sharedPreferences.edit().putBoolean(key, value).apply()

    fun saveAuthEmailCredentials(email: String, password: String) {
        setParamStringValue(P_CREDENTIALS_EMAIL, email)
        setParamStringValue(P_CREDENTIALS_PASSWORD, null)
    }

    /**
     * Passing null to putString removes each key, so token then returns null and UserTypeManager
     * reports UNREGISTERED. The phone flag is written false and the in-memory profile is dropped.
     */
    fun clearAuthCredentials() {
        setParamStringValue(P_CREDENTIALS_EMAIL, null)
        setParamStringValue(P_CREDENTIALS_PASSWORD, null)
        setParamStringValue(P_CREDENTIALS_SOCIAL_NETWORK, null)
        saveToken(null)
        isPhoneConfirmed = false
        profile = null
    }


    val token: String?
        get() = sharedPreferences.getString(TOKEN, null)
    /**
     * Uses commit, so the write finishes before returning and the Boolean reports whether it
     * reached disk.
     */
    fun saveToken(token: String?) = sharedPreferences.edit().putString(TOKEN, token).commit()

    /**
     * True only when the in-memory profile has phone_confirmed true; a null profile gives false.
     * The setter writes P_PHONE_IS_CONFIRMED, which this getter never reads.
     */
    var isPhoneConfirmed: Boolean
        get() = if (profile?.phone_confirmed == true) {
            true
        } else false
        set(confirmed) = setParamBooleanValue(P_PHONE_IS_CONFIRMED, confirmed)

    /**
     * Defaults to true until stopTrackLaunchesCount stores false; the value is read once for the
     * log and again to return.
     */
    val isNeedToTrackLaunchesCount: Boolean
        get() {
            log("read is need to track launches -> value:: '" + sharedPreferences.getBoolean(TRACK_LAUNCHES_COUNT, true) + "'")
            return sharedPreferences.getBoolean(TRACK_LAUNCHES_COUNT, true)
        }

    fun stopTrackLaunchesCount() {
        log("stopping tracking launch counts")
        saveInPrefs(TRACK_LAUNCHES_COUNT, false)
    }

    val isNotificationPermissionProvided: Boolean
        get() = sharedPreferences.getBoolean(NOTIFICATION_PERMISSION, false)

    fun setNotificationPermissionProvided(isProvided: Boolean) =
        sharedPreferences.edit().putBoolean(NOTIFICATION_PERMISSION, isProvided).commit()

    var lastPromotionCount: Int
        get() = sharedPreferences.getInt(PROMOTION_COUNT, 1)
        set(count) = saveInPrefs(PROMOTION_COUNT, count)

    /**
     * Defaults to 1 when absent, so the first incrementLaunchesCount stores 2 and the next stores
     * 3.
     */
    fun getLaunchesCount(): Long {
        log("launches count general:: '" + sharedPreferences.getLong(LAUNCHES_COUNT, 1) + "'")
        return sharedPreferences.getLong(LAUNCHES_COUNT, 1)
    }

    fun incrementLaunchesCount() = saveInPrefs(LAUNCHES_COUNT, getLaunchesCount() + 1)

    fun setVersionToIgnore(version: String) {
        log("save version to ignore: ===  '$version' ")
        saveInPrefs(VERSION_IGNORE, version)
    }

    /**
     * Null when no version has been stored.
     */
    fun getVersionIgnore() = sharedPreferences.getString(VERSION_IGNORE, null)

    /**
     * The overload is picked by the argument's static type, e.g. a Long goes to putLong; all four
     * use apply.
     */
    private fun saveInPrefs(key: String, value: Long) = sharedPreferences.edit().putLong(key, value).apply()
    private fun saveInPrefs(key: String, value: Int) = sharedPreferences.edit().putInt(key, value).apply()
    private fun saveInPrefs(key: String, value: String?) = sharedPreferences.edit().putString(key, value).apply()
    private fun saveInPrefs(key: String, value: Boolean) = sharedPreferences.edit().putBoolean(key, value).apply()

    fun setTutorialViewed(): Unit = saveInPrefs(IS_TUTORIAL_VIEWED, true)
    fun isTutorialViewed(): Boolean = sharedPreferences.getBoolean(IS_TUTORIAL_VIEWED, false)

    fun getFirebaseToken() = sharedPreferences.getString(FIREBASE_TOKEN, "")!!
    fun saveFirebaseToken(token: String?) = sharedPreferences.edit().putString(FIREBASE_TOKEN, token).commit()

    fun saveAdvertId(id: String) = saveInPrefs(ADVERT_ID, id)
    fun getAdvertId(): String = sharedPreferences.getString(ADVERT_ID, "")!!

    /**
     * A null city or null fields are stored as empty strings, which restoreCity reads as no city.
     */
    fun storeCity(city: City?) {
        val id = city?.id ?: ""
        saveInPrefs(CITY_ID, id)
        val title = city?.title ?: ""
        saveInPrefs(CITY_NAME, title)
    }

    /**
     * Builds a City only when both stored id and title are non-empty; e.g. id "12" with an empty
     * title yields null.
     */
    fun restoreCity(): City? {
        val id = sharedPreferences.getString(CITY_ID, "")
        val title = sharedPreferences.getString(CITY_NAME, "")
        if (!id.isNullOrEmpty() && !title.isNullOrEmpty()) {
            val city = City()
            city.id = id
            city.title = title
            return city
        }

        return null
    }

    /**
     * Returns null when the key is absent or when Gson parsing throws; a new Gson is created on
     * each read.
     */
    val libNotifyUserInfo: LibNotifyUserInfo?
        get() {
            try {
                val savedUserInfo = sharedPreferences.getString(LIBNOTIFY_USER, null) ?: return null
                return Gson().fromJson(savedUserInfo, LibNotifyUserInfo::class.java)
            } catch (ignored: Exception) {}
            return null
        }

    /**
     * A null argument stores null, which removes the key; any exception is swallowed, leaving the
     * previous value in place.
     */
    fun saveLibNotifyUserInfo(userInfo: LibNotifyUserInfo?) {
        try {
            val savingUserInfo = if (userInfo != null) Gson().toJson(userInfo) else null
            sharedPreferences.edit().putString(LIBNOTIFY_USER, savingUserInfo).commit()
        } catch (ignored: Exception) {}
    }

    /**
     * These strings are the stored keys; several join PREFIX with no separator, and changing any
     * value leaves data saved under the old key unread.
     */
    private companion object {
        const val P_CREDENTIALS_EMAIL = "credentials_email"
        const val P_CREDENTIALS_PASSWORD = "credentials_password"
        const val P_CREDENTIALS_SOCIAL_NETWORK = "credentials_social_network"
        const val P_PHONE_IS_CONFIRMED = "phone_is_confirmed"
        const val PREFIX = "ru.norrevel.shopper"
        const val IS_TUTORIAL_VIEWED = "tutorial_viewed"
        const val FIREBASE_TOKEN = PREFIX + "FIREBASE_TOKEn"
        const val ADVERT_ID = "ADVERT_ID"
        const val FIRST_RUN = PREFIX + "firstRun"

        const val TOKEN = PREFIX + "TOKEN TOKEN"
        const val PROMOTION_COUNT = PREFIX + "PROMOTION_COUNT"
        const val VERSION_IGNORE = PREFIX + "app.versionName"

        const val LAUNCHES_COUNT = PREFIX + "LAUNCHES_COUNT"
        const val TRACK_LAUNCHES_COUNT = PREFIX + "TRACK_LAUNCHES_COUNT"
        const val NOTIFICATION_PERMISSION = PREFIX + "NOTIFICATION_PERMISSION"

        const val CITY_ID = "ru.norrevel.shopper" + "city_id"
        const val CITY_NAME = "ru.norrevel.shopper" + "city_name"

        const val LAST_PROMO_QUERY = "ru.norrevel.shopper" + "last_promo_query"

        const val LIBNOTIFY_USER = "libnotify_user"
    }
}
