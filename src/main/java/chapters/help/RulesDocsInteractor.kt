/*
 * Contract for a source that emits the list of rules documents.
 */
package chapters.help

import network.models.RulesDocsItemModel
import rx.Observable

interface RulesDocsInteractor {
    fun loadRules() : Observable<List<RulesDocsItemModel>>
}
