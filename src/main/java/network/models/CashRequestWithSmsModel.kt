/*
 * Adds a nullable request item id to CashRequest's inherited fields.
 */
package network.models

import network.request.CashRequest

class CashRequestWithSmsModel : CashRequest() {
    var requestItemId: String? = null
}
