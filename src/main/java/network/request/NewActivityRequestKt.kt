/*
 * Puts this into the intent under SERIALIZED_NAME, where unpack reads it.
 */
@file:JvmName("NewActivityRequestKt")

package network.request

import android.content.Intent

fun NewActivityData.pack(intent: Intent): Intent {
	return intent.putExtra(NewActivityData.SERIALIZED_NAME, this)
}
