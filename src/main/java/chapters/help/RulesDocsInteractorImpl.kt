/*
 * Fetches rules documents through the shared network client, keeping only each response's rulesDoc
 * list.
 */
package chapters.help

import network.ShopperNetApiClient
import network.models.RulesDocsItemModel
import rx.Observable

class RulesDocsInteractorImpl : RulesDocsInteractor{

    override fun loadRules() : Observable<List<RulesDocsItemModel>> {
        return ShopperNetApiClient.getRulesAndConditionList().map { it.rulesDoc }
    }
}
