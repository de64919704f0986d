/*
 * Contract for starting a lookup of the device advertising identifier.
 */
package instruments.advertising

interface AdvertisingManager {
    fun initAdvertisingId()
}
