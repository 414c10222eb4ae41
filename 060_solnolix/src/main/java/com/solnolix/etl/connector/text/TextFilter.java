/*
 * Mutable, serializable holder for one text line and a verdict on it; the code starts as CONTINUE
 * and both indexes stay zero until set.
 */
package com.solnolix.etl.connector.text;

import java.io.Serializable;

public class TextFilter implements Serializable{
    /**
     * The three outcomes a caller can assign to a line; this class only stores the chosen one.
     */
    public enum TextFilterCode {
        CONTINUE, REJECT, STOP
    }

    /**
     * Defaults to CONTINUE, so a holder whose code is never set reports CONTINUE.
     */
    private TextFilterCode code = TextFilterCode.CONTINUE;

    private String line;

    private int index;

    private int actualIndex;

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public TextFilterCode getCode() {
        return code;
    }

    public void setCode(TextFilterCode code) {
        this.code = code;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getActualIndex() {
        return actualIndex;
    }

    public void setActualIndex(int actualIndex) {
        this.actualIndex = actualIndex;
    }
}
