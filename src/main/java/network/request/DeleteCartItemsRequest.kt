/*
 * Holds a nullable list of string ids, unset until assigned.
 */
package network.request

class DeleteCartItemsRequest {
    var ids: List<String>? = null
}
