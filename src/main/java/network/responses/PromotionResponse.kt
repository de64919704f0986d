/*
 * Holds one optional Promotion under the key promotion, null by default.
 */
package network.responses

import ru.norrevel.shopper.model.Promotion

class PromotionResponse {
    var promotion: Promotion? = null
}
