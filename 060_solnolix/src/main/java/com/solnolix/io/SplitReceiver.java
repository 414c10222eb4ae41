package com.solnolix.io;

/**
 * <code>SplitReceiver</code> marks an IO processor which receives
 * output from the SplitProcessor.
 */

public interface SplitReceiver {
}
