/*
 * Marker type with no fields or methods; instances carry no data.
 */
package com.aldezo.main.services.events;

public class EmptyEvent {
}
