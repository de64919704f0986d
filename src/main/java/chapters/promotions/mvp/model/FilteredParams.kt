/*
 * Modes a SettingsFilter can be in: everything, favorites only, or one item.
 */
package chapters.promotions.mvp.model

enum class FilteredParams {
    ALL,
    ONLY_FAVORITES,
    ITEM
}
