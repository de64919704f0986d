/*
 * Open Serializable base holding amount, requisites and token; CashRequestWithSmsModel extends it.
 */
package network.request

import java.io.Serializable

open class CashRequest : Serializable {
    var amount: Int = 0
    var requisites: String? = null
    var token: String? = null
}
