/*
 * Maps the JSON array "rules_docs" onto a RulesDocsItemModel list, empty by default.
 */
package network.responses

import com.google.gson.annotations.SerializedName
import network.models.RulesDocsItemModel

class RulesAndDocsResponse {

    @SerializedName("rules_docs")
    var rulesDoc: List<RulesDocsItemModel> = ArrayList()
}
