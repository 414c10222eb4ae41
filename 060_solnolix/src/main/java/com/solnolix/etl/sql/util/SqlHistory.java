package com.solnolix.etl.sql.util;

import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The statements run in an SQL editor, newest first. Running a statement again moves it to the
 * top; the oldest ones are dropped beyond the maximum size.
 */
public class SqlHistory {
    /**
     * Default number of statements kept.
     */
    public static final int DEF_MAX_SIZE = 100;

    private final IndexList<TypedKeyValue<String, String>> _history =
            new IndexArrayList<TypedKeyValue<String, String>>();
    private final int _maxSize;

    /**
     * Creates a history of DEF_MAX_SIZE statements.
     */
    public SqlHistory() {
        this(DEF_MAX_SIZE);
    }

    /**
     * @param maxSize number of statements kept
     */
    public SqlHistory(final int maxSize) {
        _maxSize = maxSize > 0 ? maxSize : DEF_MAX_SIZE;
    }

    /**
     * Adds a statement run now.
     */
    public synchronized void add(final String sql) {
        add(sql, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    /**
     * Adds a statement with a description (e.g. the time it ran); empty statements are ignored.
     */
    public synchronized void add(final String sql, final String description) {
        if (Utils.isNothing(sql))
            return;

        final String text = sql.trim();

        for (int i = _history.size() - 1; i >= 0; i--)
            if (text.equals(_history.get(i).getKey()))
                _history.remove(i);

        _history.add(0, new TypedKeyValue<String, String>(text, description));

        while (_history.size() > _maxSize)
            _history.remove(_history.size() - 1);
    }

    /**
     * @return the statements (key) with their descriptions (value), newest first; a live list.
     */
    public IndexList<TypedKeyValue<String, String>> getSqlHistory() {
        return _history;
    }

    /**
     * Removes every statement.
     */
    public synchronized void clear() {
        _history.clear();
    }
}
