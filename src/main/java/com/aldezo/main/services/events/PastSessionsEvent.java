package com.aldezo.main.services.events;

/**
 * Posted after the past sessions have been fetched and stored in SessionManager; the type alone
 * is the signal.
 */
public class PastSessionsEvent {
}
