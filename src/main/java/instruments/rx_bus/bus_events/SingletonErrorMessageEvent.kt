/*
 * Bundles a context, message text and an optional callback that defaults to null.
 */
package instruments.rx_bus.bus_events

import android.content.Context

class SingletonErrorMessageEvent(val context: Context, val mess: String, val listener: (() -> Unit)? = null)
