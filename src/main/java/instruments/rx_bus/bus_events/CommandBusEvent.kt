/*
 * Holds one Command in a read-only property, for passing as an event.
 */
package instruments.rx_bus.bus_events

import chapters.home.Command

class CommandBusEvent(val command: Command)
