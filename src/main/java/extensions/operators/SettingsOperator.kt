package extensions.operators

import instruments.SettingsProvider

/**
 * Destructuring declarations
 * Ex. val (token, profile) = settingsProvider
 */
operator fun SettingsProvider.component1() = token
/**
 * The token is re-read from preferences; the profile is in-memory only.
 */
operator fun SettingsProvider.component2() = profile
