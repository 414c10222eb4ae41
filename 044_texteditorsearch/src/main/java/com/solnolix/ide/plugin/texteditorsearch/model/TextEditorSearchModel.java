/*
 * Holds the state of the search-and-replace form: search and replace text, direction, scope and
 * three boolean options, plus a first-search flag. Each form property has a getter and a setter
 * tagged with the same key string, which pairs the two accessors. Direction and scope are stored
 * as integers that match the keys of the shared DIRECTIONS and SCOPES lists, so those lists supply
 * the labels for the stored numbers.
 */
package com.solnolix.ide.plugin.texteditorsearch.model;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Used to communicate with view and controller and means MVC model in
 * terms of Model View Controller pattern.
 */
public class TextEditorSearchModel implements TextEditorSearch {
    /**
     * These are static, mutable lists shared by every instance. Each KeyValue key equals the
     * integer stored in _direction or _scope for that choice.
     */
    public final static List<KeyValue> DIRECTIONS = new ArrayList<KeyValue>();
    public final static List<KeyValue> SCOPES = new ArrayList<KeyValue>();

    static {
        // Key 0 means Forward and key 1 means Back. A stored direction of 0 therefore shows as
        // Forward.
        DIRECTIONS.add(new KeyValue(0, "Forward"));
        DIRECTIONS.add(new KeyValue(1, "Back"));

        // Key 0 searches from the start of the document and key 1 from the cursor. The default
        // _scope of 1 selects the cursor position.
        SCOPES.add(new KeyValue(0, "Start of the Document"));
        SCOPES.add(new KeyValue(1, "Current Cursor Position"));
    }

    /**
     * Each key string tags exactly one getter and one setter below, so changing a key here changes
     * both.
     */
    public final static String SEARCH_STR = "editorsearchsearch";
    public final static String REPLACE_STR = "editorsearchreplace";
    public final static String DIRECTION = "editorsearchdirection";
    public final static String SCOPE = "editorsearchscope";
    public final static String CASE_SENS = "editorsearchcasesens";
    public final static String REG_EXP = "editorsearchregexp";
    public final static String WHOLE_WORD = "editorsearchwholeword";

    private String _searchStr;
    private String _replaceStr;

    /**
     * The defaults are direction 0 (Forward) and scope 1 (Current Cursor Position). The fields are
     * Integer objects, so a setter can still store null.
     */
    private Integer _direction = 0;
    private Integer _scope = 1;

    private Boolean _caseSens;
    private Boolean _regExp;
    private Boolean _wholeWord;

    private boolean _isFirst = true;

    /**
     * The three flags start as false, so their getters return false rather than null. The search
     * and replace strings stay null until they are set.
     */
    public TextEditorSearchModel() {
        _regExp = false;
        _caseSens = false;
        _wholeWord = false;
    }

    @Getter(name = TextEditorSearchModel.CASE_SENS)
    public Boolean getCaseSens() {
        return this._caseSens;
    }

    @Getter(name = TextEditorSearchModel.DIRECTION)
    public Integer getDirection() {
        return this._direction;
    }

    @Getter(name = TextEditorSearchModel.REG_EXP)
    public Boolean getRegExp() {
        return this._regExp;
    }

    @Getter(name = TextEditorSearchModel.REPLACE_STR)
    public String getReplaceStr() {
        return this._replaceStr;
    }

    @Getter(name = TextEditorSearchModel.SCOPE)
    public Integer getScope() {
        return this._scope;
    }

    @Getter(name = TextEditorSearchModel.SEARCH_STR)
    public String getSearchStr() {
        return this._searchStr;
    }

    @Getter(name = TextEditorSearchModel.WHOLE_WORD)
    public Boolean getWholeWord() {
        return this._wholeWord;
    }

    public boolean isFirst() {
        return this._isFirst;
    }

    @Setter(name = TextEditorSearchModel.CASE_SENS)
    public void setCaseSens(final Boolean value) {
        this._caseSens = value;
    }

    @Setter(name = TextEditorSearchModel.DIRECTION)
    public void setDirection(final Integer value) {
        this._direction = value;
    }

    /**
     * Unlike the other setters, this one has no key annotation.
     */
    public void setFirst(final boolean value) {
        this._isFirst = value;
    }

    @Setter(name = TextEditorSearchModel.REG_EXP)
    public void setRegExp(final Boolean value) {
        this._regExp = value;
    }

    @Setter(name = TextEditorSearchModel.REPLACE_STR)
    public void setReplaceStr(final String value) {
        this._replaceStr = value;
    }

    @Setter(name = TextEditorSearchModel.SCOPE)
    public void setScope(final Integer value) {
        this._scope = value;
    }

    @Setter(name = TextEditorSearchModel.SEARCH_STR)
    public void setSearchStr(final String value) {
        this._searchStr = value;
    }

    @Setter(name = TextEditorSearchModel.WHOLE_WORD)
    public void setWholeWord(final Boolean value) {
        this._wholeWord = value;
    }
}
