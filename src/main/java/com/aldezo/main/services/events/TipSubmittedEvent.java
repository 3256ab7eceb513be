package com.aldezo.main.services.events;

/**
 * Posted by TipLineUploadService once a tip was submitted; carries no data.
 */
public class TipSubmittedEvent {
}
