/*
 * Holds one SMS code string in a read-only property, for passing as an event.
 */
package instruments.rx_bus.bus_events

class OnShopperSmsReceived(val smsCode: String)
