/*
 * Event object carrying one of the listed app-wide event types.
 */
package ru.norrevel.shopper.impl;

public class AppEvent
{
	public enum Type { ContextCitiesLoaded, ProfileUpdated, NetworkOperationStarted, NetworkOperationFinished, CartCountUpdated }
	
	public AppEvent(Type type) {
		this.EventType = type;
	}
	
	public Type EventType;
}
