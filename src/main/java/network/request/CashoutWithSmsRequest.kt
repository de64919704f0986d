/*
 * Data-class wrapper holding a single mutable CashRequest under request.
 */
package network.request

data class CashoutWithSmsRequest (var request: CashRequest)
