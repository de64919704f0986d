/*
 * Immutable wrapper around one optional InvitationReward under the key reward.
 */
package network.responses

import network.models.InvitationReward

data class InvitationRewardResponse(
    val reward: InvitationReward?
)
