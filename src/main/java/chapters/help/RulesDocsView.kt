/*
 * View contract: show a rules list and open one document's details.
 */
package chapters.help

import base.mvp.NetworkView
import network.models.RulesDocsItemModel

interface RulesDocsView<R : RulesDocsItemModel> : NetworkView {

    fun updateRulesList(list: List<R>)

    fun launchRulesDetails(model: R)
}
