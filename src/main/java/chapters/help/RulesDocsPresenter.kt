/*
 * Contract for reacting to the rules screen becoming ready and to item taps.
 */
package chapters.help

import network.models.RulesDocsItemModel

interface RulesDocsPresenter {
    fun onViewReady()

    fun onListItemClick(item: RulesDocsItemModel)
}
