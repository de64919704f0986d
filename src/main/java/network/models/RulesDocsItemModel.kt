/*
 * A titled document entry; the JSON file key fills fileLink.
 */
package network.models

import com.google.gson.annotations.SerializedName

class RulesDocsItemModel {
    var title: String = ""
    @SerializedName("file")
    var fileLink: String = ""
}
