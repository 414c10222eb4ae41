package com.solnolix.util;

import com.solnolix.util.log.Logger;

import java.util.concurrent.Callable;

/**
 * Runs a call again when it fails, a set number of times with a pause between tries.
 */
public class Repeater {
    private final int _retries;
    private final int _delay;

    /**
     * @param retries how many times a failed call is tried again; 0 or less (-1 = not set) means
     *                the call runs once
     * @param delay   pause between tries in milliseconds; 0 or less means none
     */
    public Repeater(final int retries, final int delay) {
        _retries = Math.max(retries, 0);
        _delay = Math.max(delay, 0);
    }

    /**
     * Runs the call until it returns normally or the retries are used up.
     *
     * @return what the call returned.
     * @throws Exception what the last try threw.
     */
    public <T> T repeat(final Callable<T> callable) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return callable.call();
            } catch (InterruptedException ex) {
                throw ex;
            } catch (Exception ex) {
                if (attempt >= _retries)
                    throw ex;

                Logger.log(2, this, "Attempt " + (attempt + 1) + " of " + (_retries + 1)
                        + " failed, retrying: " + ex.getMessage());

                if (_delay > 0)
                    Thread.sleep(_delay);
            }
        }
    }
}
