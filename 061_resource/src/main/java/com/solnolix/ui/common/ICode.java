package com.solnolix.ui.common;

/**
 * Marker for a class that holds code (an editor or a node), so code commands apply to it.
 */
public interface ICode {
}
