/*
 * Holds one flag, read from the key adult_exist, false when absent.
 */
package network.responses

class CheckAdultsResponse {
    var adult_exist = false
}
