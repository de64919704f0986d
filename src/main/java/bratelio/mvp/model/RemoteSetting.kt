/*
 * Model for one setting as filled by Gson, where the JSON keys "value" and "name" map to isChecked
 * and type. Equality and hashing cover every field, including the fixed viewType.
 */
package bratelio.mvp.model

import com.google.gson.annotations.SerializedName
import ru.norrevel.shopper.R

class RemoteSetting {
    var title: String = ""

    @SerializedName("value")
    var isChecked: Boolean = false

    @SerializedName("name")
    var type: String? = null
        /**
         * No code outside this class can set type. It is only filled when Gson deserializes the
         * object, because Gson writes the field directly by reflection.
         */
        private set
    var description: String = ""
    /**
     * Every instance holds the same layout id, so comparing it in equals and hashCode never
     * separates two settings.
     */
    val viewType: Int = R.layout.item_setting

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other?.javaClass != javaClass) {
            return false
        }
        other as RemoteSetting
        if (title != other.title) {
            return false
        }
        if (description != other.description) {
            return false
        }
        if (type != other.type) {
            return false
        }
        if (isChecked != other.isChecked) {
            return false
        }
        if (viewType != other.viewType) {
            return false
        }
        return true
    }

    /**
     * Folds the fields in equals order by multiplying the running result by 31 and adding the next
     * hash. A null type contributes 0, so it still matches equals, where two null types count as
     * equal.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + isChecked.hashCode()
        result = 31 * result + viewType
        return result
    }

    override fun toString(): String {
        return "RemoteSetting(title='$title', description='$description', type=$type, isChecked=$isChecked, viewType=$viewType)"
    }
}
