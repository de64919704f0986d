/*
 * Holds a token string read from the key token, null until set.
 */
package network.responses

class SignUpResponse {
    var token: String? = null
}
