/*
 * Adds no members, so it carries only what it inherits from LayoutElement.
 */
package com.aldezo.main.alert;

public class ImageElement extends LayoutElement {
}
