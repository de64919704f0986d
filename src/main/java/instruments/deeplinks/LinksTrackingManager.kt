/*
 * Persists deep link parameters in shared preferences in two ways: the last link's three ids under
 * separate keys, and a map from banner id to LinkParams kept as one JSON string. The map is loaded
 * once, when the object is first used, and is written back only by savePromotionLinksData, so puts
 * and removes are lost unless that call follows. The banner id saved for the last link is the key
 * that joins the two stores for lookup and clearing. The inviting user's id is kept alongside.
 */
package instruments.deeplinks

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import extensions.logdt
import ru.norrevel.shopper.impl.App

object LinksTrackingManager {
    const val BANNER = "banner"
    const val PROMOTION = "promotions"
    const val SECTION = "catalog"
    const val REFERRER = "ref_id"

    private const val PROMOTION_ID = "deeplink_promotion_id"
    private const val BANNER_ID = "deeplink_banner_id"
    private const val SECTION_ID = "deeplink_section_id"
    private const val INVITED_BY_ID = "invited_by_id"

    /**
     * Created on first access of the object, so App.instance must be usable by then.
     */
    private val sp = App.instance.getSharedPreferences("context", Context.MODE_PRIVATE)
    private const val KEY_LINKS_MAP = "key_links_map"
    private val gson = Gson()
    private val linksDataMap: MutableMap<String, LinkParams>

    init {
        val json = sp?.getString(KEY_LINKS_MAP, null)
        val type = object : TypeToken<Map<String, LinkParams>>() {}.type
        // When the key is absent the JSON is null, Gson returns null, and the map starts empty.
        linksDataMap = gson.fromJson(json, type) ?: mutableMapOf()
        logdt("saved deep links data:", linksDataMap.toString())
    }

    private fun putPromotionLinkData(linkParams: LinkParams) {
        linkParams.run {
            // A link with only a banner id is not stored, so a later lookup of that banner returns
            // null.
            if (promotionId != null || sectionId != null) {
                linksDataMap[linkParams.bannerId] = linkParams
            }
        }
    }

    fun getPromotionLinkParamItem(bannerId: String?) = linksDataMap[bannerId]

    fun getAllPromotionLinkKeys() = linksDataMap.keys

    fun removePromotionLinkDataItem(bannerId: String?) {
        linksDataMap.remove(bannerId)
    }

    fun savePromotionLinksData() {
        val json = gson.toJson(linksDataMap)
        sp?.edit()?.putString(KEY_LINKS_MAP, json)?.apply()
    }

    fun setUserFromDeepLinkLastParams(linkParams: LinkParams) {
        sp?.edit()?.putString(SECTION_ID, linkParams.sectionId)?.apply()
        sp?.edit()?.putString(PROMOTION_ID, linkParams.promotionId)?.apply()
        sp?.edit()?.putString(BANNER_ID, linkParams.bannerId)?.apply()
        // Only the in-memory map changes here; savePromotionLinksData must be called to persist
        // it.
        putPromotionLinkData(linkParams)
    }

    fun getUserFromDeepLinkLastParams(): LinkParams? {
        // With no saved banner id the empty-string key is looked up, which normally finds nothing.
        val id = sp?.getString(BANNER_ID, "")
        return getPromotionLinkParamItem(id)
    }

    fun clearUserFromDeepLinkLastParams() {
        val bannerId = sp?.getString(BANNER_ID, "")
        sp?.edit()
            ?.remove(BANNER_ID)
            ?.remove(PROMOTION_ID)
            ?.remove(SECTION_ID)
            ?.apply()
        // The entry is dropped from the in-memory map only; it stays on disk until the map is
        // saved again.
        removePromotionLinkDataItem(bannerId)
    }

    fun setUserInvitedById(invitedById: String?) {
        val savedId = sp?.getString(INVITED_BY_ID, "")
        // Only the first inviter is recorded; a later call leaves a saved non-empty id unchanged.
        if (savedId.isNullOrEmpty()) sp?.edit()?.putString(INVITED_BY_ID, invitedById)?.apply()
    }

    fun clearUserInvitedById() {
        sp?.edit()?.remove(INVITED_BY_ID)?.apply()
    }

    fun getInvitedByUserId() = sp?.getString(INVITED_BY_ID, "")
}
