/*
 * Subclass of LayoutElement with no members of its own, distinguished only by its class.
 */
package com.aldezo.main.alert;

public class SpacerElement extends LayoutElement {
}
