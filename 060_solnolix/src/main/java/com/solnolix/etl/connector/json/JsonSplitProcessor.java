/*
 * Splits a JSON document into several JSON files by streaming it with a pull parser and copying
 * the items of configured repeating arrays into numbered output files, with at most a set number
 * of object or array items per file. One event loop keeps a stack of open containers. stackToXPath
 * turns that stack into a slash path, which is compared with each RepeatedElement path. Events
 * outside an active repeating array can be kept as a header, which openOutputFile replays at the
 * top of every file and closeFile balances at its end. configureSplit must run before the
 * IoProcessor-based split so the paths and the header flag are set, and parsing stops early once
 * every configured path has been found and its array closed.
 */
package com.solnolix.etl.connector.json;

import com.solnolix.etl.connector.BaseSplitProcessor;
import com.solnolix.io.FileProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoStatus;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;

public class JsonSplitProcessor extends BaseSplitProcessor {

    /**
     * Property listing the repeating paths as entries separated by ';'; each key is a path
     * starting with '/' and its value is the suffix used in that path's output file names.
     */
    private static final String REPEATING_SEGMENTS_PATHS = "repeating.segments.paths";

    /**
     * Property that, when true, makes every output file repeat the content surrounding the
     * repeating array; it is passed to the core split as includeHeader.
     */
    private static final String KEEP_MAIN_SEGMENT = "keep.main.segment";

    /**
     * Path to file-name suffix, filled by configureSplit; null until then, so split(IoProcessor
     * source, ...) depends on configureSplit having run.
     */
    private Map<String, String> repeatingSegmentsPaths = null;

    private boolean keepMainSegment = false;

    /**
     * Builds base name, an optional "_" plus suffix, and the original extension, then resolves it
     * in toFolder through FileUtils.getFilename; for example "orders.json" with suffix "*" gives
     * "orders_*.json".
     */
    private String getFileName(String toFolder, String filename, String suffix) {
        final String baseName = FilenameUtils.getBaseName(filename);
        final String ext = FilenameUtils.getExtension(filename);

        return FileUtils.getFilename(
                baseName + (suffix != null ? "_" + suffix : "")
                        + (Utils.isNothing(ext) ? "" : "." + ext),
                toFolder, null, false);
    }

    @Override
    public void configureSplit(Properties properties, String toFilename)
            throws IllegalArgumentException {
        super.configureSplit(properties, toFilename);

        if (properties != null) {
            repeatingSegmentsPaths = Utils.getPropertiesMap(
                    properties.getProperty(REPEATING_SEGMENTS_PATHS, "").replace("\\u003d", "="), false, ';');
        }

        // Also reached when properties is null, so a missing configuration always fails here
        // rather than later in split.
        if (repeatingSegmentsPaths == null || repeatingSegmentsPaths.isEmpty()) {
            throw new IllegalArgumentException(
                    "The paths for the repeating segments must be defined");
        }
        // The current value (false unless set before) is passed as the fallback when the property
        // is absent or not a boolean.
        if (properties != null)
            keepMainSegment = Utils.str2Bool(properties.getProperty(KEEP_MAIN_SEGMENT), keepMainSegment);
    }

    /**
     * Reads filename from fromFolder through source and writes the pieces through destination into
     * toFolder; the returned status carries the number of files opened and repeating items
     * counted.
     */
    public IoStatus split(final IoProcessor source, final IoProcessor destination,
                          final String fromFolder, final String toFolder,
                          final String filename) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);
        // The new-file name is the pattern base_*.ext, set before any parsing so it is present
        // even on failure.
        ret.setNewFile(getFileName(toFolder, filename, "*"));

        try {
            in = source.get(fromFolder, filename);

            // A fresh failing status is returned, and because ret still has continue false, the
            // finally block does not call source.done().
            if (in == null)
                return new IoStatus(false);

            final KeyValue<Long, Long> filesAndRecords = split(destination, in, FilenameUtils.getBaseName(filename),
                    repeatingSegmentsPaths, toFolder, getMaxNumberOfRows(), keepMainSegment);

            // Only reached when the core split returns normally; any exception leaves continue
            // false and propagates.
            ret.setContinue(true);
            ret.setNumberOfFiles(filesAndRecords.key);
            ret.setNumberOfRecords(filesAndRecords.value);
        } finally {
            // source.done() runs only after a successful split, and its result decides whether
            // processing continues.
            if (ret.isContinue()){
                ret.setContinue(source.done());
            }
        }

        return ret;
    }

    public KeyValue<Long, Long> split(IoProcessor destination, String file,
                                      Map<String, String> paths, String destinationDir, int max,
                                      boolean includeHeader) throws Exception {
        return split(destination, new File(file), paths, destinationDir, max, includeHeader);
    }

    public KeyValue<Long, Long> split(IoProcessor destination, File file,
                                      Map<String, String> paths, String destinationDir, int max,
                                      boolean includeHeader) throws Exception {
        final String fileName = file.getName();

        // Strips only the last extension: "data.orders.json" gives "data.orders", while ".json"
        // (dot at index 0) is kept whole.
        final int extensionIndex = fileName.lastIndexOf(".");

        // The FileInputStream opened here is closed by the core split in its finally block.
        return split(destination, new FileInputStream(file), extensionIndex > 0 ?
                fileName.substring(0, extensionIndex) : fileName, paths, destinationDir, max, includeHeader);
    }

    /**
     * Turns each path/suffix pair into a RepeatedElement keyed by its normalized path. "/items"
     * and "/items/" therefore collapse to one entry, and the later entry wins.
     */
    public KeyValue<Long, Long> split(IoProcessor destination, InputStream stream, String fileName,
                                      Map<String, String> paths, String destinationDir, int max,
                                      boolean includeHeader) throws Exception {
        Map<String, RepeatedElement> pathsMap = new HashMap<>();

        for (Map.Entry<String, String> curPath : paths.entrySet()) {
            final RepeatedElement path;
            try {
                path = new RepeatedElement(curPath.getKey(), fileName, destinationDir,
                        curPath.getValue());
            } catch (Exception e) {
                // The core split, which would otherwise close the stream, is never reached when a
                // path is rejected, so the stream is closed here before rethrowing.
                if (stream != null)
                    stream.close();
                throw e;
            }

            pathsMap.put(path.path, path);
        }

        return split(destination, stream, pathsMap, max, includeHeader);
    }


    /**
     * Core event loop; returns the number of files opened (key) and the number of object or array
     * items written at any repeating level (value).
     */
    private KeyValue<Long, Long> split(IoProcessor destination, InputStream stream,
                                       Map<String, RepeatedElement> paths, int max,
                                       boolean includeHeader) throws Exception {
        // Without a destination, output goes through a new FileProcessor.
        IoProcessor output = destination != null ? destination : new FileProcessor();
        // One entry per open container, holding its key name or null for an unnamed container;
        // stackToXPath turns it into the path matched against the configured paths.
        Stack<KeyValue<JsonParser.Event, String>> currentPath = new Stack<>();
        // Events seen outside any repeating array, recorded only when includeHeader is true;
        // numbers are stored as Long or BigDecimal.
        List<KeyValue<JsonParser.Event, Object>> header = new ArrayList<>();
        JsonParser parser = null;
        JsonGenerator generator = null;
        KeyValue<JsonGenerator, OutputStream> generatorAndStream = null;
        // The repeating element whose array is currently being copied; null while the parser is
        // outside every repeating array.
        RepeatedElement repElement = null;
        // index counts items in the current file and resets on each new file; globalIndex counts
        // items across all files; fileNumber is the next file's number and, at the end, the number
        // of files opened.
        int index = 0;
        long globalIndex = 0;
        long fileNumber = 0;
        boolean done = false;
        // Set when closeFile throws, so the finally block does not try to close the same file
        // again.
        boolean exceptionOnClose = false;
        boolean completed = false;

        try {
            parser = Json.createParser(stream);

            while (parser.hasNext() && !done) {
                final JsonParser.Event event = parser.next(); // advance parser to the next event

                switch (event) {
                    case START_ARRAY: {
                        // open file, reset index
                        if (repElement != null) {
                            // The path before the push equals the repeating path, so this array is
                            // itself an item of the repeating array and may need to start a new
                            // file first.
                            if (repElement.path.equals(stackToXPath(currentPath))) {
                                // Files are rotated lazily before the next item starts. With max 2
                                // and five items, files 0, 1 and 2 get 2, 2 and 1 items and no
                                // empty file follows; since index never goes negative, a negative
                                // max never rotates.
                                if (index == max) {
                                    index = 0;
                                    try {
                                        closeFile(output, generatorAndStream, header);
                                    } catch (Exception ex) {
                                        exceptionOnClose = true;
                                        throw ex;
                                    }

                                    generatorAndStream =
                                            openOutputFile(output, header, repElement, fileNumber++);
                                    generator = generatorAndStream.key;
                                }
                            }

                            // Nested arrays inside the repeating array are copied as they are.
                            generator.writeStartArray();
                        }
                        // add element to path
                        currentPath.push(new KeyValue(
                                JsonParser.Event.START_ARRAY, null));

                        // Unnamed arrays are matched after the push. A root array gives the path
                        // "/", so the configured path "/" selects it.
                        if (repElement == null) {
                            repElement = paths.get(stackToXPath(currentPath));
                            if (repElement != null) {
                                repElement.found = true;
                                generatorAndStream =
                                        openOutputFile(output, header, repElement, fileNumber++);
                                generator = generatorAndStream.key;
                            } else {
                                if (includeHeader)
                                    header.add(new KeyValue(
                                        JsonParser.Event.START_ARRAY, null));
                            }
                        }
                    }
                    break;
                    // The pop comes first so the path compared below is that of the container
                    // enclosing the closed array.
                    case END_ARRAY: {
                        // remove from path
                        currentPath.pop();

                        if (repElement != null) {

                            final String path = stackToXPath(currentPath);

                            // The closed array was a direct item of the repeating array, so it
                            // counts as one item.
                            if (repElement.path.equals(path)) {
                                index++;
                                globalIndex++;
                                generator.writeEnd();
                            } else {
                                // close file
                                if (path.length() < repElement.path.length()) {
                                    try {
                                        closeFile(output, generatorAndStream, header);
                                    } catch (Exception ex) {
                                        exceptionOnClose = true;
                                        throw ex;
                                    }

                                    // Stops parsing once no configured path is still unfound; the
                                    // rest of the input is never read.
                                    if (paths.entrySet().stream()
                                            .filter(item -> !item.getValue().found).count() == 0)
                                        done = true;
                                    else {
                                        // Drops the repeating array's trailing key from the
                                        // header. The array's content was never recorded, so files
                                        // for later paths do not carry a key without a value.
                                        final int headerSize = header.size();
                                        if (includeHeader && headerSize > 1 && header.get(headerSize - 1).key == (JsonParser.Event.KEY_NAME))
                                            header.remove(headerSize - 1);
                                    }

                                    // Clearing these lets the following events flow into the
                                    // header again and lets a later configured path be matched.
                                    repElement = null;
                                    generator = null;
                                    generatorAndStream = null;
                                    index = 0;
                                } else
                                    generator.writeEnd();
                            }
                        } else {
                            if (includeHeader)
                                header.add(new KeyValue(
                                    JsonParser.Event.END_ARRAY, null));
                        }
                    }
                    break;
                    case START_OBJECT: {
                        currentPath.push(new KeyValue(
                                JsonParser.Event.START_OBJECT, null));

                        if (repElement != null) {
                            // Only unnamed objects reach this case. Because index rises only when
                            // an item closes, index equals max just before the next item of the
                            // repeating array opens, and that is when the file is switched.
                            if (index == max) {
                                // open file, reset index
                                index = 0;
                                try {
                                    closeFile(output, generatorAndStream, header);
                                } catch (Exception ex) {
                                    exceptionOnClose = true;
                                    throw ex;
                                }

                                generatorAndStream =
                                        openOutputFile(output, header, repElement, fileNumber++);
                                generator = generatorAndStream.key;
                            }

                            generator.writeStartObject();
                        } else {
                            if (includeHeader) {
                                header.add(new KeyValue(
                                        JsonParser.Event.START_OBJECT, null));
                            }
                        }
                    }
                    break;
                    case END_OBJECT: {
                        // remove from path
                        currentPath.pop();
                        if (repElement != null) {

                            final String path = stackToXPath(currentPath);

                            // Closing an object whose parent is the repeating array completes one
                            // item; deeper objects are only written.
                            if (repElement.path.equals(path)) {
                                index++;
                                globalIndex++;
                            }

                            generator.writeEnd();
                        } else {
                            if (includeHeader) {
                                header.add(new KeyValue(
                                        JsonParser.Event.END_OBJECT, null));
                            }
                        }
                    }
                    break;
                    // The value event is read right away so the key and value are written together
                    // through the name-taking generator methods; these value events never reach
                    // the outer switch.
                    case KEY_NAME: {
                        final String keyName = parser.getString();

                        switch (parser.next()) {
                            // A named array is pushed with its key, so an array under key "items"
                            // in the root object has the path "/items/".
                            case START_ARRAY: {
                                // add element to path
                                currentPath
                                        .push(new KeyValue(JsonParser.Event.START_ARRAY, keyName));
                                if (repElement == null) {
                                    repElement = paths.get(stackToXPath(currentPath));
                                    if (repElement != null) {
                                        repElement.found = true;

                                        // Only the key is recorded. openOutputFile sees it as the
                                        // last header entry and opens the repeating array under
                                        // that name.
                                        if (includeHeader) {
                                            header.add(new KeyValue(JsonParser.Event.KEY_NAME,
                                                    keyName));
                                        }
                                        generatorAndStream = openOutputFile(output, header,
                                                repElement, fileNumber++);
                                        generator = generatorAndStream.key;
                                    } else {
                                        if (includeHeader) {
                                            header.add(new KeyValue(JsonParser.Event.KEY_NAME,
                                                    keyName));
                                            header.add(new KeyValue(
                                                    JsonParser.Event.START_ARRAY, null));
                                        }
                                    }
                                } else {
                                    generator.writeStartArray(keyName);
                                }
                            }
                            break;
                            case START_OBJECT: {
                                if (repElement != null) {
                                    generator.writeStartObject(keyName);
                                } else {
                                    if (includeHeader) {
                                        header.add(new KeyValue(JsonParser.Event.KEY_NAME,
                                                keyName));
                                        header.add(new KeyValue(
                                                JsonParser.Event.START_OBJECT, null));
                                    }
                                }
                                // Objects are never looked up in paths, so only arrays can start a
                                // repeating segment.
                                currentPath.push(new KeyValue(
                                        JsonParser.Event.START_OBJECT, keyName));

                            }
                            break;
                            case VALUE_FALSE: {
                                if (repElement != null) {
                                    generator.write(keyName, false);
                                } else {
                                    if (includeHeader) {
                                        header.add(new KeyValue(JsonParser.Event.KEY_NAME,
                                                keyName));
                                        header.add(new KeyValue(JsonParser.Event.VALUE_FALSE, null));
                                    }
                                }
                            }
                            break;
                            case VALUE_NULL: {
                                if (repElement != null) {
                                    generator.writeNull(keyName);
                                } else {
                                    if (includeHeader) {
                                        header.add(new KeyValue(JsonParser.Event.KEY_NAME,
                                                keyName));
                                        header.add(new KeyValue(JsonParser.Event.VALUE_NULL, null));
                                    }
                                }
                            }
                            break;
                            case VALUE_TRUE: {
                                if (repElement != null) {
                                    generator.write(keyName, true);
                                } else {
                                    if (includeHeader) {
                                        header.add(new KeyValue(JsonParser.Event.KEY_NAME,
                                                keyName));
                                        header.add(new KeyValue(JsonParser.Event.VALUE_TRUE, null));
                                    }
                                }
                            }
                            break;
                            // Integral numbers are copied as long and others as BigDecimal; the
                            // header keeps the same types so openOutputFile can tell them apart
                            // with instanceof.
                            case VALUE_NUMBER: {
                                if (repElement != null) {
                                    if (parser.isIntegralNumber()) {
                                        generator.write(keyName, parser.getLong());
                                    } else {
                                        generator.write(keyName, parser.getBigDecimal());
                                    }
                                } else {
                                    if (includeHeader) {
                                        header.add(new KeyValue(JsonParser.Event.KEY_NAME,
                                                keyName));
                                        if (parser.isIntegralNumber()) {
                                            header.add(new KeyValue(
                                                    JsonParser.Event.VALUE_NUMBER, parser.getLong()));
                                        } else {
                                            header.add(new KeyValue(
                                                    JsonParser.Event.VALUE_NUMBER, parser.getBigDecimal()));
                                        }
                                    }

                                }
                            }
                            break;
                            case VALUE_STRING: {
                                if (repElement != null) {
                                    generator.write(keyName, parser.getString());
                                } else {
                                    if (includeHeader) {
                                        header.add(new KeyValue(JsonParser.Event.KEY_NAME,
                                                keyName));
                                        header.add(new KeyValue(
                                                JsonParser.Event.VALUE_STRING, parser.getString()));
                                    }
                                }
                            }
                            break;
                            default:
                                break;
                        }

                    }
                    break;
                    // Bare values are array items; at the repeating level they are copied but not
                    // counted, so they never trigger a file rotation.
                    case VALUE_FALSE: {
                        if (repElement != null) {
                            generator.write(false);
                        } else {
                            if (includeHeader) {
                                header.add(new KeyValue(JsonParser.Event.VALUE_FALSE, null));
                            }
                        }
                    }
                    break;
                    case VALUE_NULL: {
                        if (repElement != null) {
                            generator.writeNull();
                        } else {
                            if (includeHeader) {
                                header.add(new KeyValue(JsonParser.Event.VALUE_NULL, null));
                            }
                        }
                    }
                    break;
                    case VALUE_TRUE: {
                        if (repElement != null) {
                            generator.write(true);
                        } else {
                            if (includeHeader) {
                                header.add(new KeyValue(JsonParser.Event.VALUE_TRUE, null));
                            }
                        }
                    }
                    break;
                    case VALUE_NUMBER: {
                        if (repElement != null) {
                            if (parser.isIntegralNumber()) {
                                generator.write(parser.getLong());
                            } else {
                                generator.write(parser.getBigDecimal());
                            }
                        } else {
                            if (includeHeader) {
                                if (parser.isIntegralNumber()) {
                                    header.add(new KeyValue(JsonParser.Event.VALUE_NUMBER,
                                            parser.getLong()));
                                } else {
                                    header.add(new KeyValue(JsonParser.Event.VALUE_NUMBER,
                                            parser.getBigDecimal()));
                                }
                            }
                        }
                    }
                    break;
                    case VALUE_STRING: {
                        if (repElement != null) {
                            generator.write(parser.getString());
                        } else {
                            if (includeHeader) {
                                header.add(new KeyValue(JsonParser.Event.VALUE_STRING,
                                        parser.getString()));
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

            // Fails only when no configured path was found at all; if at least one was found, the
            // split succeeds.
            if (paths.entrySet().stream().filter(item -> item.getValue().found).count() == 0)
                throw new Exception(
                        "Repeating element specified in path wasn't found");

            completed = true;
            return new KeyValue<>(fileNumber, globalIndex);

        } finally {
            // Closes the parser and the input, then any file still open, for example when the
            // input ends inside a repeating array.
            if (parser != null) {
                parser.close();
            }

            if (stream != null) {
                stream.close();
            }

            // An error while closing is rethrown only after a normal finish; otherwise it is
            // dropped so the exception already in flight is the one reported.
            if (!exceptionOnClose) {
                try {
                    closeFile(output, generatorAndStream, header);
                } catch (Exception ex) {
                    if (completed)
                        throw ex;
                }
            }
        }
    }

    /**
     * Joins the stack from bottom to top, appending each key (if any) and then "/". For example,
     * object, array "items", object, array "tags" gives "/items//tags/".
     */
    private String stackToXPath(Stack<KeyValue<JsonParser.Event, String>> stack) {
        StringBuilder xPath = new StringBuilder();

        stack.iterator().forEachRemaining(element -> {
            if (element.value != null)
                xPath.append(element.value);
            xPath.append("/");
        });

        return xPath.toString();
    }

    /**
     * Opens destination output named dir + fileName_suffix_index.json and replays the header so
     * the copied items sit at their original position; returns the generator with its stream.
     */
    private KeyValue<JsonGenerator, OutputStream> openOutputFile(
            IoProcessor destination, List<KeyValue<JsonParser.Event, Object>> header,
            RepeatedElement repElement, long index) throws Exception {
        // dir is prepended with no separator added: dir "out/", fileName "orders", suffix "items"
        // and index 3 give "out/orders_items_3.json".
        OutputStream out = destination.getOutputStream(repElement.dir +
                String.format("%s_%s_%d.json", repElement.fileName, repElement.suffix, index));
        JsonGenerator generator = Json.createGenerator(out);

        if (header.size() > 0) {
            // write header
            for (int i = 0; i < header.size(); i++) {
                KeyValue<JsonParser.Event, Object> event = header.get(i);
                switch (event.key) {
                    case VALUE_FALSE: {
                        generator.write(false);
                    }
                    break;
                    case VALUE_NULL: {
                        generator.writeNull();
                    }
                    break;
                    case VALUE_TRUE: {
                        generator.write(true);
                    }
                    break;
                    case VALUE_NUMBER: {
                        if (event.value instanceof BigDecimal)
                            generator.write((BigDecimal) event.value);
                        if (event.value instanceof Long)
                            generator.write((Long) event.value);
                    }
                    break;
                    case VALUE_STRING: {
                        generator.write((String) event.value);
                    }
                    break;
                    case END_OBJECT: {
                        generator.writeEnd();
                    }
                    break;
                    case START_OBJECT: {
                        if (event.value != null) {
                            generator.writeStartObject((String) event.value);
                        } else {
                            generator.writeStartObject();
                        }
                    }
                    break;
                    case END_ARRAY: {
                        generator.writeEnd();
                    }
                    break;
                    case START_ARRAY: {
                        if (event.value != null) {
                            generator.writeStartArray((String) event.value);
                        } else {
                            generator.writeStartArray();
                        }
                    }
                    break;
                    case KEY_NAME: {
                        String keyName = (String) event.value;

                        // A key that ends the header belongs to the repeating array, so the array
                        // is opened under that name.
                        if (i == header.size() - 1) {
                            // don't know who's next
                            generator.writeStartArray(keyName);
                        } else {
                            // who's next
                            i++;
                            event = header.get(i);
                            switch (event.key) {
                                case VALUE_FALSE:
                                    generator.write(keyName, false);
                                    break;
                                case VALUE_NULL:
                                    generator.writeNull(keyName);
                                    break;
                                case VALUE_TRUE:
                                    generator.write(keyName, true);
                                    break;
                                case VALUE_NUMBER:
                                    if (event.value instanceof BigDecimal)
                                        generator.write(keyName, (BigDecimal) event.value);
                                    if (event.value instanceof Long)
                                        generator.write(keyName, (Long) event.value);
                                    break;
                                case VALUE_STRING:
                                    generator.write(keyName, (String) event.value);
                                    break;
                                case START_OBJECT:
                                    generator.writeStartObject(keyName);
                                    break;
                                case START_ARRAY:
                                    generator.writeStartArray(keyName);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

        } else {
            // With no header, the file holds only the items wrapped in a bare array.
            generator.writeStartArray();
        }

        return new KeyValue<>(generator, out);
    }

    /**
     * Ends the current file: closes the repeating array, then every container the header left
     * open, hands the stream to dumpOutput and closes generator and stream; does nothing when no
     * file is open.
     */
    private void closeFile(IoProcessor destination, KeyValue<JsonGenerator, OutputStream> generatorAndStream,
                           List<KeyValue<JsonParser.Event, Object>> header) throws Exception {
        if (generatorAndStream == null || generatorAndStream.key == null)
            return;

        try {
            generatorAndStream.key.writeEnd();

            if (header.size() > 0) {
                // Counts starts minus ends in the header. For example, START_OBJECT, KEY_NAME,
                // START_OBJECT, KEY_NAME, VALUE_STRING, END_OBJECT, KEY_NAME leaves 1, so one more
                // writeEnd closes the root object.
                AtomicInteger unclosedCount = new AtomicInteger(0);

                header.forEach(event -> {
                    switch (event.key) {
                        case START_ARRAY:
                        case START_OBJECT:
                            unclosedCount.incrementAndGet();
                            break;
                        case END_ARRAY:
                        case END_OBJECT:
                            unclosedCount.decrementAndGet();
                            break;
                        default:
                            break;
                    }
                });

                for (int i = 0; i < unclosedCount.get(); i++) {
                    generatorAndStream.key.writeEnd();
                }
            }

            if (generatorAndStream.value != null) {
                destination.dumpOutput(generatorAndStream.value, null);
            }
        } finally {
            // The nested finally closes the output stream even if closing the generator throws.
            try {
                generatorAndStream.key.close();
            } finally {
                if (generatorAndStream.value != null) {
                    generatorAndStream.value.close();
                }
            }
        }
    }

    /**
     * Small mutable pair used for stack entries, header events, generator/stream pairs and the
     * file and item counts.
     */
    private class KeyValue<K, V> {

        K key;
        V value;

        KeyValue(K key, V value) {
            this.key = key;
            this.value = value;
        }

    }

    /**
     * One configured repeating path, with the name parts of its output files and whether the path
     * has been met in the input.
     */
    private class RepeatedElement {
        String path;
        String exitPath;
        String dir;
        String fileName;
        String suffix;
        /**
         * Set the first time the path is matched; read to decide early stopping and the final
         * not-found error.
         */
        boolean found = false;

        RepeatedElement(String path, String fileName, String dir, String suffix)
                throws Exception {
            if (!path.startsWith("/"))
                throw new Exception("path has to start with /");

            // Stored with a trailing slash so it compares equal to stackToXPath output.
            this.path = path.endsWith("/") ? path : String.format("%s/", path);
            this.fileName = fileName;
            this.dir = dir;
            this.suffix = suffix;

            // exitPath is the parent path: "/items/tags" splits into "", "items", "tags", the last
            // is popped, and the rest rebuilds to "/items/"; for "/" it is empty.
            if (path.length() == 1)
                this.exitPath = "";
            else {
                Stack<KeyValue<JsonParser.Event, String>> pathElements =
                        new Stack<>();
                // String.split drops trailing empty strings, so a trailing slash adds no segment;
                // the empty leading segment becomes a null key.
                Arrays.asList(path.split("/")).forEach(item -> {
                    KeyValue value = pathElements.push(
                            new KeyValue(
                                    null, item.length() > 0 ? item : null));
                });
                pathElements.pop();
                this.exitPath = stackToXPath(pathElements);
            }
        }
    }
}
