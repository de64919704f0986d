/*
 * Holds the events list from a response; it is null if the key is absent.
 */
package ru.norrevel.shopper.model.responses;

import java.util.List;

import ru.norrevel.shopper.model.Event;

public class EventsRespnse {

    public List<Event> events;

}
