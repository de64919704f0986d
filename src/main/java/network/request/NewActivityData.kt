/*
 * Activity type with optional object and promotion ids, stored in an Intent extra under
 * SERIALIZED_NAME.
 */
package network.request

import android.content.Intent

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class NewActivityData(
	val type: String,
	@SerializedName("objectable_id") val id: String? = null,
	@SerializedName("promotion_ids") val promotionIds: List<String>? = null,
) : Serializable {
	companion object {
		const val SERIALIZED_NAME = "NewActivityData"

		/**
		 * Yields null for a null intent, a missing extra, or a different type.
		 */
		fun unpack(intent: Intent?): NewActivityData? {
			val serializableExtra = intent?.getSerializableExtra(SERIALIZED_NAME) as? Serializable ?: return null
			return (serializableExtra as? NewActivityData ?: return null)
		}
	}
}
