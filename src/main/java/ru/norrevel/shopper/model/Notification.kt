/*
 * Gson-mapped notification whose own fields have private setters, so only this class or reflective
 * mapping such as Gson can fill them. Its description nests purchase line items and promotions,
 * and each promotion may carry promo codes. Every nested class is Serializable, so the whole tree
 * can be passed as one Serializable value. containsFounded reports whether any line item is
 * flagged as found.
 */
package ru.norrevel.shopper.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Notification : BaseIdTitleEntity(), Serializable {

    @SerializedName("created_at")
    var createdAt: String? = null
        private set

    @SerializedName("description")
    var description: Description? = null
        private set

    @SerializedName("type")
    var type: String? = null
        private set

    /**
     * Wraps a notifications array; as an inner class, each instance is bound to an enclosing
     * Notification.
     */
    inner class ApiList {
        var notifications: List<Notification> = ArrayList()
    }

    inner class Description : Serializable {

        @SerializedName("items")
        var items: List<Item>? = null
        @SerializedName("amount")
        var mAmount: String? = null
            private set
        @SerializedName("items_total")
        var mItemTotal: Float = 0.toFloat()
            private set
        @SerializedName("promotions")
        var promotions: ArrayList<Promotion>? = null
            private set
        @SerializedName("text")
        var text: String? = null
            private set
        @SerializedName("total")
        var total: String? = null
            private set

        @SerializedName("shop_title")
        var shopTitle: String? = ""

        @SerializedName("purchased_at")
        var purchasedAt: String? = ""

        @SerializedName("check_id")
        var checkId: Int = -1

        /**
         * Walks items in order and returns true at the first one with isFounded set. If items is
         * null, is empty or has no flagged entry, the result is false.
         */
        fun containsFounded(): Boolean {
            items?.let {
                it.forEach { item ->
                    if (item.isFounded) return true
                }
            }
            return false
        }

        /**
         * Item and Promotion are inner classes as well, so each nested object keeps a reference to
         * its enclosing Description.
         */
        inner class Item : Serializable {

            var isChecked: Boolean = false

            @SerializedName("founded")
            var isFounded: Boolean = false

            var title: String? = null

            var quantity: Int = 0

            var price: Float = 0.toFloat()

            var sum: Float = 0.toFloat()

        }

        inner class Promotion : Serializable {

            var perform_amount: Int = 0
                private set

            var reward: Float = 0.toFloat()
                private set

            var title: String? = null
                private set

            @SerializedName("promocodes")
            var promocodes: PromoCode? = null

            /**
             * Every constructor parameter has a default, so code can build a PromoCode with any
             * subset of fields. When built that way, description starts as an empty string while
             * the others start null.
             */
            inner class PromoCode(
                    @SerializedName("promo_codes_reward_text")
                    var shortTitle: String? = null,
                    @SerializedName("title")
                    var title: String? = null,
                    @SerializedName("link")
                    var link: String? = null,
                    @SerializedName("values")
                    var values: List<String>? = null,
                    @SerializedName("description")
                    var description: String? = "") : Serializable
        }
    }
}
