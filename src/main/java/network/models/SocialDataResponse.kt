/*
 * Empty open type; ErrorResponse uses it for its social_data field.
 */
package network.models

open class SocialDataResponse {
}
