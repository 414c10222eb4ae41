package com.solnolix.ide.plugin.function.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.plugin.function.model.RowVisitor;
import com.solnolix.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * DateFunctionExecutor
 *
 * <p>Data Set data type function executor. Supported functions:
 *
 * <b>Average date (DAvg)</b> - calculates average date based on the
 * specific field (the exact field is defined in the parameters).
 *
 * <b>Median Date (DMedian)</b> - calculates median date based on the
 * specific field (the exact field is defined in the parameters).
 *
 * <b>Minimal Date (DMin)</b> - determines an earliest date of the
 * specific field (the exact field is defined in the parameters).
 *
 * <b>Maximum Date (DMax)</b> - determines a latest date of the
 * specific field (the exact field is defined in the parameters).
 *
 * <b>Average Age (DAvgAge)</b> - evaluates average age based on
 * the specific field (the exact field is defined in the parameters)
 * which is expected to be a type of a date (birth date, for example).
 * Age is calculated in months and reported in years, could be fractional.
 *
 * <b>Median Age (DMedianAge)</b> - evaluates median age based on
 * the specific field (the exact field is defined in the parameters)
 * which is expected to be a type of a date (birth date, for example).
 * Age is calculated in months and reported in years, could be fractional.
 *
 * <b>Standard Deviation (DAgeStandardDeviation)</b> - calculates standard deviation
 * of age from the average age based on the
 * specific field (the exact field is defined in the parameters)
 * which is expected to be a type of a date (birth date, for example).
 * Age is calculated in months and reported in years, could be fractional.
 *
 *
 */
public class DateFunctionExecutor extends DefaultFunctionExecutor
{
    /**
     * Standard deviation of age in months across the non-null, non-future dates, reported in years
     * with one decimal.
     */
    public static class AgeStandardDeviationVisitor implements RowVisitor
    {
        /**
         * Reference "now" is fixed when the visitor is built, so every row in one run is measured
         * against the same instant.
         */
        Date _date = new Date();

        /**
         * @see RowVisitor#done(Object, com.solnolix.etl.common.DataSet)
         */
        @Override
        public Object done(Object subject, DataSet dataSet)
        {
            // SummaryStatistics returns NaN when no value was added and 0 when exactly one was
            // added.
            double ret = ((SummaryStatistics) subject).getStandardDeviation();

            // Double.equals compares bit patterns, so NaN equals NaN here; a plain == test against
            // NaN would always be false.
            if (new Double(ret).equals(Double.NaN))
                return "Unknown";
            else
                return new DecimalFormat("#.0").format(ret/12);
        }

        @Override
        public Object getSubject(DataSet dataSet)
        {
            return new SummaryStatistics();
        }

        /**
         * The same SummaryStatistics is mutated in place and returned, because iterate passes the
         * original subject on every row.
         */
        @Override
        public Object visit(Object subject, Object previous, Object current,
                            int index)
        {
            SummaryStatistics stats = (SummaryStatistics) subject;

            if (current == null)
                return stats;

            //get difference in month
            long diff = Utils.getAge((Date)current, _date, false);

            // A negative difference is skipped, so dates after the reference instant do not lower
            // the result.
            if (diff < 0)
                return stats;

            stats.addValue(diff);

            return stats;
        }
    }

    /**
     * Mean age in months, reported in years; the SummaryStatistics subject comes from
     * AvgVisitor.getSubject.
     */
    public static class AvgAgeVisitor extends AvgVisitor
    {
        /**
         * Fixed reference instant for the whole run, as in AgeStandardDeviationVisitor.
         */
        Date _date = new Date();
        /**
         * @see RowVisitor#done(Object, com.solnolix.etl.common.DataSet)
         */
        @Override
        public Object done(Object subject, DataSet dataSet)
        {
            // getMean is NaN when every row was null or in the future.
            double diff = ((SummaryStatistics) subject).getMean();

            if (new Double(diff).equals(Double.NaN))
                return "Unknown";
            else
                return new DecimalFormat("#.0").format(diff/12);
        }

        @Override
        public Object visit(Object subject, Object previous, Object current,
                            int index)
        {
            SummaryStatistics stats = (SummaryStatistics) subject;

            if (current == null)
                return stats;

            //get difference in month
            long diff = Utils.getAge((Date)current, _date, false);

            // Future dates are skipped rather than counted as zero.
            if (diff < 0)
                return stats;

            stats.addValue(diff);

            return stats;
        }
    }

    /**
     * Averages dates as epoch milliseconds; null cells are ignored.
     */
    public static class AvgVisitor implements RowVisitor
    {
        /**
         * @see RowVisitor#done(Object, com.solnolix.etl.common.DataSet)
         */
        @Override
        public Object done(Object subject, DataSet dataSet)
        {
            double avg = ((SummaryStatistics) subject).getMean();

            if (new Double(avg).equals(Double.NaN))
                return "Unknown";
            else
                return new Date((long) avg);
        }

        @Override
        public Object getSubject(DataSet dataSet)
        {
            return new SummaryStatistics();
        }

        @Override
        public Object visit(Object subject, Object previous, Object current,
                            int index)
        {
            SummaryStatistics stats = (SummaryStatistics) subject;

            if (current != null)
                stats.addValue(((Date) current).getTime());

            return stats;
        }
    }

    /**
     * Median age in months, kept in one array slot per row.
     */
    public static class MedianAgeVisitor implements RowVisitor
    {
        /**
         * Fixed reference instant for the whole run.
         */
        Date _date = new Date();
        /**
         * @see RowVisitor#done(Object, com.solnolix.etl.common.DataSet)
         */
        @Override
        public Object done(Object subject, DataSet dataSet)
        {
            // Sorting mutates the per-column array in place; NaN slots are left out.
            double ret = median((double[]) subject);

            if (new Double(ret).equals(Double.NaN))
                return "Unknown";
            else
                return new DecimalFormat("#.0").format(ret/12);
        }

        @Override
        public Object getSubject(DataSet dataSet)
        {
            // One slot per record, indexed by row number, so the array length is always the record
            // count.
            return new double[dataSet.getRecordCount()];
        }

        @Override
        public Object visit(Object subject, Object previous, Object current,
                            int index)
        {
            double[] doubles = (double[]) subject;

            // Every row writes its slot; a null date or a negative age stores NaN, which done
            // skips, as the average visitors do.
            double diff = Double.NaN;

            if (current != null)
            {
                long age = Utils.getAge((Date)current, _date, false);
                if (age >= 0)
                    diff = age;
            }

            doubles[index] = diff;

            return doubles;
        }
    }

    /**
     * Median of the non-null dates in one column.
     */
    public static class MedianVisitor implements RowVisitor
    {
        /**
         * @see RowVisitor#done(Object, com.solnolix.etl.common.DataSet)
         */
        @Override
        @SuppressWarnings("unchecked")
        public Object done(Object subject, DataSet dataSet)
        {
            List<Date> dates = (List<Date>) subject;

            // No non-null dates at all gives "Unknown".
            if (dates == null || dates.isEmpty())
                return "Unknown";

            Collections.sort(dates);

            int middle = dates.size() / 2;

            if (dates.size() % 2 == 1)
                return dates.get(middle);
            else
            {
                Date date1 = dates.get(middle - 1);
                Date date2 = dates.get(middle);

                // Even count takes the midpoint in milliseconds, e.g. 10 ms and 20 ms give 15 ms.
                return new Date((date1.getTime() + date2.getTime()) / 2);
            }
        }

        @Override
        public Object getSubject(DataSet dataSet)
        {
            return new ArrayList<Date>();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object visit(Object subject, Object previous, Object current,
                            int index)
        {
            List<Date> dates = (List<Date>) subject;

            if (current == null)
                return dates;

            dates.add((Date) current);

            return dates;
        }
    }

    /**
     * The calculateD* methods are found by name through calculate, so their names and parameter
     * lists must match the configured function names.
     */
    public String calculateDAgeStandardDeviation(DataSet dataSet, Driver driver,
                                                 DefaultFunctionParams params)
    {
        return calculateWithAccum(dataSet, driver, params,
                new AgeStandardDeviationVisitor(), DataType.DATE, null);
    }

    public String calculateDAvg(DataSet dataSet, Driver driver,
                                DefaultFunctionParams params)
    {
        return calculateWithAccum(dataSet, driver, params, new AvgVisitor(),
                DataType.DATE, null);
    }

    public String calculateDAvgAge(DataSet dataSet, Driver driver,
                                   DefaultFunctionParams params)
    {
        return calculateWithAccum(dataSet, driver, params, new AvgAgeVisitor(),
                DataType.DATE, null);
    }

    public String calculateDMax(DataSet dataSet, Driver driver,
                                DefaultFunctionParams params)
    {
        // Min and max keep the running value as the subject, so they use calculateInline with no
        // accumulator.
        return calculateInline(dataSet, driver, params, new MaxVisitor(), DataType.DATE,
                null);
    }

    public String calculateDMedian(DataSet dataSet, Driver driver,
                                   DefaultFunctionParams params)
    {
        return calculateWithAccum(dataSet, driver, params, new MedianVisitor(),
                DataType.DATE, null);
    }

    public String calculateDMedianAge(DataSet dataSet, Driver driver,
                                      DefaultFunctionParams params)
    {
        return calculateWithAccum(dataSet, driver, params,
                new MedianAgeVisitor(), DataType.DATE, null);
    }

    public String calculateDMin(DataSet dataSet, Driver driver,
                                DefaultFunctionParams params)
    {
        return calculateInline(dataSet, driver, params, new MinVisitor(),
                DataType.DATE, null);
    }

    @Override
    public DefaultFunctionParams getFunctionParams()
    {
        return new DateFunctionParams();
    }

    @Override
    public String getName()
    {
        return "Statistical Date Functions";
    }

    @Override
    public int getRank()
    {
        return 200;
    }

    @Override
    public String getVersion()
    {
        return "3.1";
    }

    @Override
    public String getXmlConfigFileName()
    {
        return "com/solnolix/ide/plugin/function/model/impl/date_function_config.xml";
    }
}
