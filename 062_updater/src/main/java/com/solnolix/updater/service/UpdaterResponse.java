package com.solnolix.updater.service;

import com.solnolix.config.SystemConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * State of the update check: a response code, and for an update found its version and the URL
 * it is downloaded from.
 */
public class UpdaterResponse implements Serializable {
    /**
     * States of the update check. The texts are served from SystemConfig.
     */
    public enum ResponseCode {
        CHECKING("checking for updates"),
        NO_UPDATES("up to date"),
        READY_TO_DOWNLOAD("update available"),
        DOWNLOADING("downloading update"),
        DOWNLOADED("update downloaded"),
        NOT_CONFIGURED("no update server configured"),
        ERROR("update check failed");

        private final String _value;

        ResponseCode(final String value) {
            _value = value;
        }

        /**
         * @return the value SystemConfig holds for this code.
         */
        public String getValue() {
            return SystemConfig.instance().getObjectProperty(this);
        }

        /**
         * @return the built-in text.
         */
        @Override
        public String toString() {
            return _value;
        }
    }

    /**
     * Text shown for each response code.
     */
    public static final Map<ResponseCode, String> CODES;

    static {
        final Map<ResponseCode, String> codes = new EnumMap<ResponseCode, String>(ResponseCode.class);

        for (ResponseCode code : ResponseCode.values())
            codes.put(code, code.getValue());

        CODES = Collections.unmodifiableMap(codes);
    }

    private final ResponseCode _responseCode;
    private final String _version;
    private final String _url;

    /**
     * @param responseCode state
     * @param version      version of the update, may be null
     * @param url          URL the update is downloaded from (or, once downloaded, the file it
     *                     was saved to), may be null
     */
    public UpdaterResponse(final ResponseCode responseCode, final String version, final String url) {
        _responseCode = responseCode;
        _version = version;
        _url = url;
    }

    public ResponseCode getResponseCode() {
        return _responseCode;
    }

    public String getUrl() {
        return _url;
    }

    public String getVersion() {
        return _version;
    }
}
