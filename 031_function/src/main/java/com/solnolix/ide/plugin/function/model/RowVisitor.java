package com.solnolix.ide.plugin.function.model;

import com.solnolix.etl.common.DataSet;

/**
 * Helper callback interface for calculate functions based on all data set records.
 *
 */
public interface RowVisitor {
  /**
   * Supplies the subject passed to each visit call.
   */
  Object getSubject(DataSet dataSet);

  /**
   * index is the record position, and the value returned is carried into the next call as result.
   */
  Object visit(Object subject, Object result, Object value, int index);

  Object done(Object result, DataSet dataSet);
}
