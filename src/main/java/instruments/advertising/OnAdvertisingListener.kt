/*
 * Callbacks for the advertising id lookup; both default outcomes funnel into onRequestFinished,
 * the only method an implementer must write.
 */
package instruments.advertising

interface OnAdvertisingListener {
    fun onAdvertisingIdExist(adverId: String?) {
        onRequestFinished()
    }

    fun onAdvertisingIdError(error: Throwable) {
        onRequestFinished()
    }

    fun onRequestFinished()
}
