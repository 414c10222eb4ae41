package com.solnolix.etl.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Remembers the files the connectors create within one transaction, so the owner of the
 * transaction can tell which files belong to it.
 */
public class TransactionMonitor {
    private final List<String> _files = Collections.synchronizedList(new ArrayList<String>());

    /**
     * @param fileName name of a file created in the transaction
     */
    public void addFile(final String fileName) {
        synchronized (_files) {
            if (fileName != null && !_files.contains(fileName))
                _files.add(fileName);
        }
    }

    /**
     * @return the files created in the transaction, in the order they were added.
     */
    public List<String> getFiles() {
        synchronized (_files) {
            return new ArrayList<String>(_files);
        }
    }
}
