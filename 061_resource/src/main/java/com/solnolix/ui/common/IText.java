package com.solnolix.ui.common;

/**
 * Marker for a class that shows text, so text commands apply to it.
 */
public interface IText {
}
