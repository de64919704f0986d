/*
 * Immutable title and amount pair; the amount stays a string.
 */
package network.models

data class InvitationReward(val title: String, val amount: String)
