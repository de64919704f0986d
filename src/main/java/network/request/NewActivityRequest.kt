/*
 * Immutable wrapper nesting one NewActivityData under the data field.
 */
package network.request

data class NewActivityRequest(val data: NewActivityData)
