package com.solnolix.util.concurrent;

/**
 * How a {@link ConcurrentAdapter} runs: whether the user sees progress while it works, and with
 * what message.
 */
public class ConcurrentFeature {
    private boolean _showProgress;
    private String _message;

    /**
     * @param showProgress true to show a progress dialog (with a cancel button) while the work runs
     */
    public ConcurrentFeature(final boolean showProgress) {
        _showProgress = showProgress;
    }

    public boolean isShowProgress() {
        return _showProgress;
    }

    public void setShowProgress(final boolean showProgress) {
        _showProgress = showProgress;
    }

    /**
     * @return the text shown while the work runs.
     */
    public String getMessage() {
        return _message;
    }

    public void setMessage(final String message) {
        _message = message;
    }
}
