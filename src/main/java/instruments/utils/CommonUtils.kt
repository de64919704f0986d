/*
 * Top-level getters that read the profile and settings provider from the App singleton on each
 * access, exposed to Java as static CommonUtils methods.
 */
@file:JvmName("CommonUtils")

package instruments.utils

import instruments.SettingsProvider
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Profile

val profile : Profile?
    get() {
        return App.instance.settingsProvider.profile
    }

val settingProvider: SettingsProvider
    get() {
        return App.instance.settingsProvider
    }
