/*
 * Copies one text input from the source into numbered output files in the destination, starting a
 * new file once the current one holds getMaxNumberOfRows data rows. When hasColumns is on, the
 * first line counts as a header: it is repeated at the top of every later file and left out of the
 * row counts. The returned IoStatus carries the output name pattern, the file count and the record
 * count, and source.done is consulted only after the whole input has been read.
 */
package com.solnolix.etl.connector.text;

import com.solnolix.etl.connector.BaseSplitProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoStatus;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * TextSplitProcessor is {@link com.solnolix.etl.connector.text.TextConnector} implementation of the SplitProcessor.
 *
 */
public class TextSplitProcessor extends BaseSplitProcessor {
	/**
	 * Property read by configureSplit; its boolean value decides whether the first line is treated
	 * as a header.
	 */
	private static final String HAS_COLUMNS_ROW = "csv.file.has.columns.row";

	private boolean hasColumns = true;

	@Override
	public void configureSplit(Properties params, String mask)
			throws IllegalArgumentException {
		super.configureSplit(params, mask);

		// The current value is passed as the fallback, so a null params object leaves hasColumns
		// unchanged.
		if (params != null)
			hasColumns = Utils.str2Bool(
					params.getProperty(HAS_COLUMNS_ROW), hasColumns);
	}

	/**
	 * For example, "data.csv" with index "3" gives "data_3.csv", a null index gives "data.csv",
	 * and a name without an extension gives "data_3"; the result is then resolved against
	 * toFolder.
	 */
	private String getFileName(String toFolder,  String filename, String index) {
		String basename = FilenameUtils.getBaseName(filename);
		String ext = FilenameUtils.getExtension(filename);
		filename = basename + (index != null ? "_" + index: "") + (Utils.isNothing(ext) ? "" : "." + ext);

		return FileUtils.getFilename(filename, toFolder, null, false);
	}

	/**
	 * The writer and its raw stream travel together so closeStreams can give the raw stream to
	 * dumpOutput and then close both.
	 */
	private TypedKeyValue<Writer, OutputStream> getWriter(
			IoProcessor destination, String toFolder, String filename, String index)
			throws Exception {
		OutputStream out = destination
				.getOutputStream(getFileName(toFolder, filename, index));

		return new TypedKeyValue<Writer, OutputStream>(new BufferedWriter(new OutputStreamWriter(out)), out);
	}

	private void closeStreams(final IoProcessor destination, final TypedKeyValue<Writer, OutputStream> writerAndStream)
			throws Exception {
		if(writerAndStream == null) {
			return;
		}

		// The finally block closes the writer and the stream even when dumpOutput throws.
		try {
			if (writerAndStream.getValue() != null) {
				destination.dumpOutput(writerAndStream.getValue(), null);
			}
		} finally {
			if (writerAndStream.getKey() != null) {
				writerAndStream.getKey().close();
			}
			if (writerAndStream.getValue() != null) {
				writerAndStream.getValue().close();
			}
		}
	}

	public IoStatus split(IoProcessor source, IoProcessor destination,
			String fromFolder, String toFolder, String mask) throws Exception {
		InputStream in = null;
		IoStatus ret = new IoStatus(false);
		BufferedReader reader = null;

		Writer writer = null;

		// Passing "*" as the index gives the pattern of every output name, e.g. "data_*.csv" for
		// mask "data.csv".
		ret.setNewFile(FilenameUtils.getName(getFileName(toFolder, mask, "*")));

        TypedKeyValue<Writer, OutputStream> writerAndStream = null;

		boolean exceptionOnClose = false;

		try {
			in = source.get(fromFolder, mask);

			// The finally block still runs, but because ret is not continued, source.done is not
			// called.
			if (in == null) {
				return new IoStatus(false);
			}

			reader = new BufferedReader(new InputStreamReader(in));

			String line = null;

			long row = 0;
			long rowInBatch = 0;
			long batchNumber = 0;

			boolean first = true;

			String header = null;

			int maxRows = getMaxNumberOfRows();

			while ((line = reader.readLine()) != null) {
				if (first) {
					header = hasColumns ? line : null;
					first = false;

					writerAndStream = getWriter(destination, toFolder, mask,
                            String.valueOf(batchNumber++));

					writer = writerAndStream.getKey();
				} else {
					// Rollover is checked before the line is written. With maxRows 2 and lines H,
					// a, b, c: file 0 gets H, a, b; at c the file is full, so file 1 gets H and
					// then c.
					if (rowInBatch >= maxRows) {
						rowInBatch = 0;

						try {
                            closeStreams(destination, writerAndStream);
						} catch (Exception e) {
							// This flag keeps the finally block from closing the same streams a
							// second time.
							exceptionOnClose = true;
							throw e;
						}

						writerAndStream = getWriter(destination, toFolder, mask,
                                String.valueOf(batchNumber++));

						writer = writerAndStream.getKey();

						if (header != null) {
							writer.write(header);
							writer.write(Utils.NEWLINE);
						}
					}
				}

				// The header is written like any other line but is not counted toward the batch
				// limit.
				writer.write(line);
				writer.write(Utils.NEWLINE);

				//no need to include a header into a batch
				if (!hasColumns || row > 0)
					rowInBatch++;

				row++;
			}

			ret.setContinue(true);

			// batchNumber is post-incremented for each file opened, so it equals the number of
			// files written.
			ret.setNumberOfFiles(batchNumber);
			// The header line is subtracted when present; an empty input gives zero records and
			// zero files.
			ret.setNumberOfRecords(hasColumns && row > 0 ? row - 1 : row);
		} finally {
			// Closing the reader also closes the wrapped input stream, so in is closed directly
			// only when no reader was created.
			if (reader != null) {
				reader.close();
			} else {
				if (in != null) {
					in.close();
				}
			}

			if (!exceptionOnClose) {
                closeStreams(destination, writerAndStream);
			}

			// The outcome of source.done becomes the final continue flag, and it is asked for only
			// after a complete read.
			if (ret.isContinue())
				ret.setContinue(source.done());
		}

		return ret;
	}
}
