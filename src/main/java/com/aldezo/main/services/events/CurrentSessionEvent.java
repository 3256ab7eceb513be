package com.aldezo.main.services.events;

/**
 * Posted after the active session has been fetched and stored in SessionManager; the type alone
 * is the signal.
 */
public class CurrentSessionEvent {
}
