/*
 * Serializable record of one logged service event. It holds who acted, the event, its owner, a
 * message and a status, plus a flag saying whether the node should be logged at all.
 */
package com.solnolix.service;

import java.io.Serializable;

public class LogNode implements Serializable {

    /**
     * These status constants are suggested values for setStatus; the setter accepts any string.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "Error";
    public static final String STATUS_EXCEPTION = "Exception";

    private String _who = null;
    private String _event = null;
    private String _owner = null;
    private String _message = null;
    private String _status = null;
    /**
     * Defaults to true, so a node is logged unless a caller switches the flag off.
     */
    private boolean _doLog = true;

    public String getEvent() {
        return _event;
    }

    public String getMessage() {
        return _message;
    }

    public String getOwner() {
        return _owner;
    }

    public String getStatus() {
        return _status;
    }

    public String getWho() {
        return _who;
    }

    public boolean isDoLog() {
        return _doLog;
    }

    public void setDoLog(final boolean value) {
        _doLog = value;
    }

    public void setEvent(final String value) {
        _event = value;
    }

    public void setMessage(final String value) {
        _message = value;
    }

    public void setOwner(final String value) {
        _owner = value;
    }

    public void setStatus(final String value) {
        _status = value;
    }

    public void setWho(final String value) {
        _who = value;
    }
}
