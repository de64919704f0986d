/*
 * Distinguishes users with no registration, full registration or partial registration.
 */
package instruments.enums

enum class FullUserType {UNREGISTERED, REGISTERED_FULLY, REGISTERED_PARTLY}
