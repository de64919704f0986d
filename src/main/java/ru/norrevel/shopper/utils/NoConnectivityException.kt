/*
 * IOException whose message is always the same fixed no-connectivity text.
 */
package ru.norrevel.shopper.utils

import java.io.IOException

class NoConnectivityException : IOException() {
    override val message: String?
        get() = "No connectivity exception"
}
