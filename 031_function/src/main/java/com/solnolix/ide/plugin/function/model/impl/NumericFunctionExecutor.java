/*
 * Supplies numeric aggregates over a data set by passing a row visitor, the NUMERIC type and the
 * NumericFunctionParams format to the inherited calculateWithAccum or calculateInline. A visitor's
 * getSubject makes the starting accumulator, visit takes that accumulator and one cell value and
 * returns the accumulator to carry on, and done turns the last one into the result. The visitors
 * built on SummaryStatistics share one visit and differ only in done.
 */
package com.solnolix.ide.plugin.function.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.plugin.function.model.RowVisitor;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class NumericFunctionExecutor extends DefaultFunctionExecutor {
  /**
   * Starts with a null accumulator, so the first value becomes the running total as it is, and
   * null or NaN cells are skipped. For example, 2, NaN, 3 gives 2, then 2, then 5.0.
   */
  public static class SumVisitor implements RowVisitor {

    @Override
    public Object getSubject(DataSet dataSet) {
      return null;
    }

    @Override
    public Object visit(Object subject,
		Object previous,
		Object current,
		int row) {
      if (subject == null)
        return current;
      // Double.equals compares bit patterns, so unlike == it matches a boxed Double NaN.
      if (current == null || current.equals(Double.NaN))
        return subject;
      // A NaN accumulator, as when the first value was NaN, is replaced by the next value instead
      // of spreading NaN.
      if (subject.equals(Double.NaN))
        return current;

      return ((Number) subject).doubleValue() + ((Number) current).doubleValue();
    }

    @Override
    public Object done(Object subject, DataSet dataSet) {
      return subject;
    }
  }

  /**
   * Reuses the sum visitor's null start, done and null/NaN skipping, but multiplies through
   * doubleValue, so 2, 3, 4 gives 2, 6.0, 24.0.
   */
  public static class ProductVisitor extends SumVisitor {

    @Override
    public Object visit(Object subject,
		Object previous,
		Object current,
		int row) {
      if (subject == null)
        return current;
      if (current == null || current.equals(Double.NaN))
        return subject;
      if (subject.equals(Double.NaN))
        return current;

      return ((Number) subject).doubleValue() * ((Number) current).doubleValue();
    }
  }

  /**
   * Stores each cell in an array sized by the record count and indexed by row, so row must lie
   * between zero and the count minus one. Cells are unboxed as Double, so a null cell throws
   * NullPointerException.
   */
  public static class MedianVisitor implements RowVisitor {
    @Override
    public Object getSubject(DataSet dataSet) {
      return new double[dataSet.getRecordCount()];
    }

    @Override
    public Object visit(Object subject,
		Object previous,
		Object current,
		int row) {
      final double[] doubles = (double[]) subject;

      doubles[row] = (Double) current;

      return doubles;
    }

    @Override
    public Object done(Object subject, DataSet dataSet) {
      // Sorts the subject array in place; empty cells, read as NaN, are left out.
      return median((double[]) subject);
    }
  }

  /**
   * Feeds non-NaN cells into one commons-math SummaryStatistics. done returns the bias-corrected
   * sample standard deviation, which is NaN with no values and 0 with one; for example, 2 and 4
   * give sqrt(2), about 1.414.
   */
  public static class StandardDeviationVisitor implements RowVisitor {

    @Override
    public Object getSubject(DataSet dataSet) {
      return new SummaryStatistics();
    }

    @Override
    public Object visit(Object subject,
		Object previous,
		Object current,
		int row) {
      final SummaryStatistics stats = (SummaryStatistics) subject;

      // Values must be Double. A null value throws NullPointerException on unboxing; empty cells
      // read as NaN are skipped.
      if (!((Double) current).isNaN())
        stats.addValue((Double) current);

      return subject;
    }

    @Override
    public Object done(Object subject, DataSet dataSet) {
      final SummaryStatistics stats = (SummaryStatistics) subject;

      return stats.getStandardDeviation();
    }
  }

  /**
   * Collects values the same way, and done returns the sample variance, dividing by n minus one,
   * so 2 and 4 give 2.
   */
  public static class VarianceVisitor extends StandardDeviationVisitor {
    @Override
    public Object done(Object subject, DataSet dataSet) {
      final SummaryStatistics stats = (SummaryStatistics) subject;

      return stats.getVariance();
    }
  }

  /**
   * Divides by n instead of n minus one, so 2 and 4 give a population variance of 1.
   */
  public static class PopulationVarianceVisitor extends StandardDeviationVisitor {
    @Override
    public Object done(Object subject, DataSet dataSet) {
      final SummaryStatistics stats = (SummaryStatistics) subject;

      return stats.getPopulationVariance();
    }
  }

  /**
   * Returns the mean of the non-NaN values, or NaN when none were added; 2 and 4 give 3.
   */
  public static class AvgVisitor extends StandardDeviationVisitor {
    @Override
    public Object done(Object subject, DataSet dataSet) {
      final SummaryStatistics stats = (SummaryStatistics) subject;

      return stats.getMean();
    }
  }

  /**
   * Each calculate method casts params to NumericFunctionParams, so any other params type throws
   * ClassCastException. The format it supplies may be null when none was stored.
   */
  public String calculateNAvg(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateWithAccum(ds, driver, params, new AvgVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }

  public String calculateNVariance(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateWithAccum(ds, driver, params, new VarianceVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }

  public String calculateNPopulationVariance(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateWithAccum(ds, driver, params, new PopulationVarianceVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }

  public String calculateNStandardDeviation(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateWithAccum(ds, driver, params, new StandardDeviationVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }

  public String calculateNMedian(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateWithAccum(ds, driver, params, new MedianVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }

  public String calculateNMax(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateInline(ds, driver, params, new MaxVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }

  public String calculateNMin(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateInline(ds, driver, params, new MinVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }

  public String calculateNSum(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateInline(ds, driver, params, new SumVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }

  public String calculateNProduct(DataSet ds, Driver driver, DefaultFunctionParams params) {
    return calculateInline(ds, driver, params, new ProductVisitor(),
	DataType.NUMERIC, ((NumericFunctionParams) params).getNumericFormat());
  }


  @Override
  public String getXmlConfigFileName() {
    // Classpath resource path that FunctionModelProvider.updateModel parses into this executor's
    // control group.
    return "com/solnolix/ide/plugin/function/model/impl/" +
	"numeric_function_config.xml";
  }

  @Override
  public String getVersion() {
    return "3.1";
  }

  @Override
  public DefaultFunctionParams getFunctionParams() {
    return new NumericFunctionParams();
  }

  @Override
  public String getName() {
    return "Statistical Numeric Functions";
  }

  @Override
  public int getRank() {
    return 100;
  }
}
