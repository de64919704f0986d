/*
 * Classifies the user as unregistered, partly or fully registered from a token and a profile; the
 * no-argument helpers take both from the app-wide SettingsProvider.
 */
package instruments

import instruments.enums.FullUserType
import kotlin.jvm.JvmStatic
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Profile

class UserTypeManager {
    companion object {

        /**
         * True only for a non-null profile with non-empty names, phone and email, a gender set and
         * phone_confirmed not false.
         */
        private fun hasAllFieldsFilled(profile: Profile?): Boolean =
                profile?.let {
                    if (it.first_name.isNullOrEmpty() ||
                        it.last_name.isNullOrEmpty() ||
                        it.gender == null ||
                        it.phone_confirmed == false ||
                        it.phone.isNullOrEmpty() ||
                        it.email.isNullOrEmpty()
                    )
                        false
                    else true
                } ?: false
        @JvmStatic
        fun getUserType(settings: SettingsProvider, profile: Profile? = null): FullUserType = getUserType(settings.token, profile)

        @JvmStatic
        fun getUserType(token: String?, profile: Profile?): FullUserType = when {
            token.isNullOrEmpty() -> FullUserType.UNREGISTERED
            !hasAllFieldsFilled(profile) -> FullUserType.REGISTERED_PARTLY
            hasAllFieldsFilled(profile) -> FullUserType.REGISTERED_FULLY
            else -> FullUserType.UNREGISTERED
        }

        @JvmStatic
        fun isUserRegisteredFully(): Boolean = getUserType(App.instance.getSettingsProvider().token, App.instance.getSettingsProvider().profile) == FullUserType.REGISTERED_FULLY

        @JvmStatic
        fun isUserSigned(token: String?, profile: Profile?): Boolean = getUserType(token, profile) != FullUserType.UNREGISTERED

        @JvmStatic
        fun isUserSigned(): Boolean = getUserType(App.instance.getSettingsProvider().token, App.instance.getSettingsProvider().profile) != FullUserType.UNREGISTERED
    }
}
