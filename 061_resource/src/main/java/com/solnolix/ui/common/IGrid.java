package com.solnolix.ui.common;

/**
 * Marker for a class that shows a grid of data, so grid commands apply to it.
 */
public interface IGrid {
}
