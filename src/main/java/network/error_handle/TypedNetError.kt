package network.error_handle

import java.io.IOException
import java.io.Serializable

/**
 * отображает наступление [ErrorTypeEnum]
 */
data class TypedNetError(override val message: String, val type: ErrorTypeEnum): IOException(), Serializable
