/*
 * Holds shared constants: minimum password length and default notification channel ID.
 */
package utils

object Constants {

    const val MIN_PASSWORD_LENGTH = 6

    const val DEFAULT_NOTIFICATION_CHANNEL_ID = "ru.norrevel.shopper.DEFAULT_NOTIFICATION_CHANNEL"
}
