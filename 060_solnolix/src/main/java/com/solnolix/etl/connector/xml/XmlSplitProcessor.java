package com.solnolix.etl.connector.xml;

import com.solnolix.etl.connector.BaseSplitProcessor;
import com.solnolix.io.FileProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoStatus;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.XMLEvent;

/**
 * The class XmlSplitProcessor splits InputStream (or file) into files. The
 * streaming will be used to avoid out of memory error.
 * <p>
 * The idea is to split large xml file into smaller one by breaking up repeating
 * elements like item in this file:
 * <p>
 * &lt;parent&gt;
 * <p>
 * &lt;item&gt;a&lt;/item&gt;
 * <p>
 * &lt;item&gt;b&lt;/item&gt;
 * <p>
 * &lt;item&gt;c&lt;/item&gt;
 * <p>
 * &lt;/parent&gt;
 * <p>
 * The path to the repeating element should be /parent/item and desired
 * max size - 1000.
 * If the original file contains 5000 items, 5 files will be created:
 * <p>
 * &lt;parent&gt;
 * <p>
 * &lt;item&gt;a&lt;/item&gt;
 * <p>
 * &lt;item&gt;b&lt;/item&gt;
 * <p>
 * ... ...
 * <p>
 * &lt;/parent&gt;
 * <p>
 * OriginalFilename_parent_0.xml CONTAINS items 0001-1000 OriginalFilename_parent_1.xml
 * CONTAINS items 1001-2000 ...
 * OriginalFilename_parent_4.xml CONTAINS items 4001-5000
 */
public class XmlSplitProcessor extends BaseSplitProcessor {
    /**
     * Parsed into path-to-suffix entries separated by ';'. Each key is a path to the repeating
     * element. Each value becomes the output file suffix; an empty value falls back to the parent
     * element's name.
     */
    private static final String REPEATING_SEGMENTS_PATHS = "repeating.segments.paths";
    private static final String KEEP_MAIN_SEGMENT = "keep.main.segment";

    private Map<String, String> repeatingSegmentsPaths = null;
    private boolean keepMainSegment = false;

    /**
     * Builds the name from the base name, an optional "_" suffix and the original extension, e.g.
     * "orders.xml" with suffix "*" gives "orders_*.xml", resolved against toFolder.
     */
    private String getFileName(final String toFolder,
                               final String filename,
                               final String suffix) {
        final String baseName = FilenameUtils.getBaseName(filename);
        final String ext = FilenameUtils.getExtension(filename);

        return FileUtils.getFilename(baseName + (suffix != null ? "_" + suffix : "") +
                (Utils.isNothing(ext) ? "" : "." + ext), toFolder, null, false);
    }

    /**
     * Configures split (splitter) properties
     *
     * @param properties the properties specific for this split processor
     * @param toFilename destination file name
     * @throws IllegalArgumentException if some of the properties are not correct
     */
    @Override
    public void configureSplit(final Properties properties,
                               final String toFilename) throws IllegalArgumentException {
        super.configureSplit(properties, toFilename);

        if (properties != null) {
            repeatingSegmentsPaths = Utils.getPropertiesMap(properties.getProperty(REPEATING_SEGMENTS_PATHS, "").replace("\\u003d", "="), false, ';');
        }

        // Also throws when properties is null and no earlier call filled the map.
        if (repeatingSegmentsPaths == null || repeatingSegmentsPaths.isEmpty()) {
            throw new IllegalArgumentException("The paths for the repeating segments must be defined");
        }

        if (properties != null) {
            keepMainSegment = Utils.str2Bool((properties.getProperty(KEEP_MAIN_SEGMENT)), keepMainSegment);
        }
    }

    /**
     * Splits one big input into 0 or more smaller
     *
     * @param source      the source from where to get the file
     * @param destination the destination to where save output files. If null, files
     *                    will be saved on the disk
     * @param fromFolder  source folder
     * @param toFolder    destination folder
     * @param filename    filename to split
     * @return result of split
     * @throws Exception exceptions from closing input stream
     */
    public IoStatus split(final IoProcessor source,
                          final IoProcessor destination,
                          final String fromFolder,
                          final String toFolder,
                          final String filename) throws Exception {
        InputStream in = null;
        final IoStatus ret = new IoStatus(false);
        // Reported name is a wildcard pattern covering every part file, e.g. "orders_*.xml".
        ret.setNewFile(getFileName(toFolder, filename, "*"));

        try {

            in = source.get(fromFolder, filename);

            // ret was never set to continue, so the finally block does not call source.done().
            if (in == null)
                return new IoStatus(false);

            // The callee closes the input stream, including when it throws.
            final TypedKeyValue<Long, Long> filesAndRecords = split(destination, in, FilenameUtils.getBaseName(filename), repeatingSegmentsPaths, toFolder, getMaxNumberOfRows(), keepMainSegment);

            ret.setContinue(true);
            ret.setNumberOfFiles(filesAndRecords.getKey());
            ret.setNumberOfRecords(filesAndRecords.getValue());
        } finally {
            // done() runs only after a successful split, and its result decides whether processing
            // continues.
            if (ret.isContinue())
                ret.setContinue(source.done());
        }

        return ret;
    }

    /**
     * Splits one big input stream into the file system
     *
     * @param destination  the destination to where save output files if different
     *                     than local file system
     * @param file         file to split
     * @param paths        the paths to the repeating elements and the file name
     *                     suffixes
     * @param destinationDir  destination directory
     * @param max          maximum number of rows per file
     * @param includeHeader if true the events preceding the repeating segment will be added to each file
     * @return number of files and number of records
     * @throws Exception exceptions from closing input stream
     * @see TypedKeyValue
     */
    public TypedKeyValue<Long, Long> split(final IoProcessor destination,
                                 final String file,
                                 final Map<String, String> paths,
                                 final String destinationDir,
                                 final int max,
                                 final boolean includeHeader) throws Exception {
        return split(destination, new File(file), paths, destinationDir, max, includeHeader);
    }

    /**
     * Splits one big input stream into the file system
     *
     * @param destination  the destination to where save output files if different
     *                     than local file system
     * @param file         file to split
     * @param paths        the paths to the repeating elements and the file name
     *                     suffixes
     * @param destinationDir  destination directory
     * @param max          maximum number of rows per file
     * @param includeHeader if true the events preceding the repeating segment will be added to each file
     * @return number of files and number of records
     * @throws Exception exceptions from closing input stream
     * @see TypedKeyValue
     */
    public TypedKeyValue<Long, Long> split(final IoProcessor destination,
                                           final File file,
                                           final Map<String, String> paths,
                                           final String destinationDir,
                                           final int max,
                                           final boolean includeHeader) throws Exception {

        final String fileName = file.getName();
        final int extensionIndex = fileName.lastIndexOf(".");

        // Strips only the last extension, e.g. "data.v2.xml" gives "data.v2". A name starting with
        // its only dot, such as ".hidden", is kept whole. The stream overload closes the
        // FileInputStream.
        return split(destination, new FileInputStream(file), extensionIndex > 0 ? fileName.substring(0, extensionIndex) : fileName,
                paths, destinationDir, max, includeHeader);
    }

    /**
     * Splits one big input stream into the file system or into the destination if it supplied
     *
     * @param destination  the destination to where save output files if different than
     *                     local file system
     * @param stream       stream to the file to split
     * @param fileName     base file name
     * @param paths        the paths to the repeating elements and the file name
     *                     suffixes
     * @param destinationDir  destination directory
     * @param max          maximum number of rows per file
     * @param includeHeader if true the events preceding the repeating segment will be added to each file
     * @return number of files and number of records
     * @throws Exception exceptions from closing input stream
     * @see TypedKeyValue
     */
    public TypedKeyValue<Long, Long> split(final IoProcessor destination,
                                 final InputStream stream,
                                 final String fileName,
                                 final Map<String, String> paths,
                                 final String destinationDir,
                                 final int max,
                                 final boolean includeHeader) throws Exception {
        final Map<String, RepeatedElement> pathsMap = new HashMap<String, RepeatedElement>();

        try {
            for (final Map.Entry<String, String> curPath : paths.entrySet()) {
                final RepeatedElement path = new RepeatedElement(
                        curPath.getKey(),
                        fileName,
                        destinationDir,
                        curPath.getValue());

                // Keyed by the wrapper (parent) path, so two paths with the same parent collapse into
                // one entry; whichever the iteration puts last wins.
                pathsMap.put(path.wrapperPath, path);
            }
        } catch (Exception ex) {
            if (stream != null)
                stream.close();
            throw ex;
        }

        return split(destination, stream, pathsMap, max, includeHeader);
    }

    /**
     * Splits one big input stream into the file system or into the destination if it supplied
     *
     * @param destination  the destination to where save output files if different than
     *                     local file system
     * @param stream       stream to the file to split
     * @param paths        list of the paths to the repeating elements
     * @param max          maximum number of rows per file
     * @param includeHeader if true the events preceding the repeating segment will be added to each file
     * @return number of files and number of records
     * @throws Exception exceptions from closing input stream
     * @see TypedKeyValue
     */
    public TypedKeyValue<Long, Long> split(final IoProcessor destination,
                                 final InputStream stream,
                                 final Map<String, RepeatedElement> paths,
                                 final int max,
                                 final boolean includeHeader) throws Exception {
        XMLEventReader xmlEventReader = null;
        XMLEventWriter xmlEventWriter = null;
        // Holds local names only, so namespace prefixes play no part in path matching.
        final Stack<String> currentPath = new Stack<String>();
        final List<XMLEvent> header = new ArrayList<XMLEvent>();
        TypedKeyValue<XMLEventWriter, OutputStream> writerAndStream = null;
        final IoProcessor destinationProcessor = (destination != null) ? destination : new FileProcessor();
        // Set when closing a finished part fails, so the finally block does not close that pair
        // again and replace the original exception.
        boolean exceptionOnClose = false;
        long fileNumber = 0;
        long index = 0;
        long globalIndex = 0;

        try {
            // Create an XMLEventReader for input, external entities are not resolved
            final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlEventReader = xmlInputFactory.createXMLEventReader(stream);

            // Create xmlOutputFactory for output
            final XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
            // Part files receive events without their ancestors' namespace declarations; repairing
            // mode lets the writer add the declarations that copied prefixes need.
            xmlOutputFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);

            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();

                if (event.isStartElement()) {
                    currentPath
                            .push(event.asStartElement().getName().getLocalPart());
                    final RepeatedElement repElement = paths.get(stackToXPath(currentPath));

                    if (repElement != null) {
                        // Found the node we need
                        repElement.found = true;
                        // Put opening XMLEvent into the header of this segment
                        final List<XMLEvent> thisHeader = new ArrayList<XMLEvent>(header);
                        thisHeader.add(event);
                        // Skips whitespace and comments up to the first child tag. These skipped
                        // events are not written, and non-whitespace text here makes the reader
                        // throw.
                        event = xmlEventReader.nextTag();

                        if (event.isStartElement()) {
                            currentPath
                                    .push(event.asStartElement().getName().getLocalPart());
                        } else if (event.isEndElement()) {
                            currentPath.pop();
                        }

                        // The per-file item counter restarts for each wrapper found. Part numbering
                        // and the returned totals run on across wrappers.
                        index = 0;

                        writerAndStream = getWriter(destinationProcessor, xmlOutputFactory, thisHeader, repElement, fileNumber++);
                        xmlEventWriter = writerAndStream.getKey();

                        // Ends once the wrapper's end tag has been popped and the path equals
                        // exitPath. That end event is consumed here but not written.
                        while (!stackToXPath(currentPath).equals(repElement.exitPath)) {
                            // A new file is opened only at the start of a further item, so no
                            // empty trailing file is created. With max <= 0 no rollover ever
                            // happens. Example: 5000 items with max 1000 give parts _0 to _4, and
                            // fileNumber ends at 5.
                            if (index != 0 && event.isStartElement()
                                    && event.asStartElement().getName().getLocalPart()
                                    .equalsIgnoreCase(repElement.name)) {

                                if (index == max) {
                                    // Limit reached, continue in the next file
                                    try {
                                        closeOutputStreams(destinationProcessor, writerAndStream);
                                    } catch (Exception ex) {
                                        exceptionOnClose = true;
                                        throw ex;
                                    }

                                    writerAndStream = getWriter(destinationProcessor,
                                            xmlOutputFactory, thisHeader,
                                            repElement, fileNumber++);
                                    xmlEventWriter = writerAndStream.getKey();

                                    index = 0;
                                }
                            }

                            // Write element to the file
                            xmlEventWriter.add(event);

                            // Iterate to next XMLEvent
                            event = xmlEventReader.nextEvent();

                            if (event.isEndElement()) {
                                // End element found
                                currentPath.pop();

                                // Check if end node contains correct node name
                                if (event.asEndElement().getName().getLocalPart()
                                        .equals(repElement.name)) {
                                    // Any end tag with this exact local name counts, at any depth
                                    // inside the wrapper.
                                    index++;
                                    globalIndex++;
                                }
                            } else if (event.isStartElement()) {
                                // Start element found
                                currentPath
                                        .push(event.asStartElement().getName().getLocalPart());
                            }
                        }

                        // The wrapper has ended, so its last part is complete.
                        try {
                            closeOutputStreams(destinationProcessor, writerAndStream);
                        } catch (Exception ex) {
                            exceptionOnClose = true;
                            throw ex;
                        }

                        writerAndStream = null;
                    } else if (includeHeader) {
                        // Doesn't match, add the element to the header
                        header.add(event);
                    }
                } else {
                    // Collects every non-start event outside segments, starting with the
                    // document's StartDocument event, which getWriter relies on.
                    if (includeHeader) {
                        // Not a start element,  add the element to the header
                        header.add(event);
                    }

                    if (event.isEndElement()) {
                        // Keeps the stack in step with the document so stackToXPath matches the
                        // current position.
                        currentPath.pop();
                    }
                }
            }

            // Fails only when no path matched at all. If at least one path matched, the others are
            // ignored silently.
            if (paths.entrySet().stream().filter(item -> item.getValue().found).count() == 0) {
                throw new Exception("Repeating element specified in path wasn't found");
            }

            return new TypedKeyValue<Long, Long>(fileNumber, globalIndex);
        } finally {
            // XMLEventReader.close() does not close the underlying input source, so the stream is
            // closed separately below.
            if (xmlEventReader != null)
                xmlEventReader.close();

            if (stream != null)
                stream.close();

            if (!exceptionOnClose) {
                // Flushes and closes a part left open by a failure inside a wrapper, or does
                // nothing.
                closeOutputStreams(destinationProcessor, writerAndStream);
            }
        }
    }

    /**
     * Joins from bottom to top; empty entries add no separator, e.g. ["", "parent"] gives
     * "/parent" and an empty stack gives "".
     */
    private String stackToXPath(final Stack<String> stack) {
        final StringBuilder xPath = new StringBuilder();
        stack.iterator().forEachRemaining(
                element -> xPath.append(element.length() > 0 ? "/" : "")
                        .append(element));

        return xPath.toString();
    }

    /**
     * Part name is dir + "<fileName>_<suffix>_<index>.xml", e.g. "out/" + "orders_parent_2.xml".
     * dir is prepended as is, so it must already end with a separator.
     */
    private TypedKeyValue<XMLEventWriter, OutputStream> getWriter(final IoProcessor destination,
                                                                  final XMLOutputFactory xmlOutputFactory,
                                                                  final List<XMLEvent> header,
                                                                  final RepeatedElement repElement,
                                                                  final long index) throws Exception {
        final OutputStream out =
                destination.getOutputStream(repElement.dir + String.format("%s_%s_%d.xml",
                        repElement.fileName, repElement.suffix, index));
        final XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(out);

        // A header of only the wrapper start tag means none was collected (includeHeader false),
        // so an XML declaration is written first.
        if (header.size() < 2) {
            final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
            final XMLEvent event = eventFactory.createStartDocument("UTF-8", "1.0", true);
            writer.add(event);
        }

        for (final XMLEvent event : header) {
            writer.add(event);
        }

        return new TypedKeyValue<XMLEventWriter, OutputStream>(writer, out);
    }

    private void closeOutputStreams(final IoProcessor destination,
                                    final TypedKeyValue<XMLEventWriter, OutputStream> writerAndStream) throws Exception {
        if (writerAndStream != null) {
            try {
                if (writerAndStream.getValue() != null) {
                    // Hands the output to the destination before closing. The finally block still
                    // closes the writer and stream if this throws.
                    destination.dumpOutput(writerAndStream.getValue(), null);
                }
            } finally {
                if (writerAndStream.getKey() != null)
                    writerAndStream.getKey().close();
                if (writerAndStream.getValue() != null)
                    writerAndStream.getValue().close();
            }
        }
    }


    /**
     * Derived from a path such as "/a/b/item": name "item", wrapperPath "/a/b", exitPath "/a",
     * default suffix "b". For "/parent/item", exitPath is "".
     */
    private class RepeatedElement {
        String name;
        String wrapperPath;
        String exitPath;
        String dir;
        String fileName;
        String suffix;
        boolean found = false;

        RepeatedElement(final String path, final String fileName, final String dir, final String suffix) throws Exception {
            this.fileName = fileName;
            this.dir = dir;
            this.suffix = suffix;

            final Stack<String> pathElements = new Stack<String>();
            pathElements.addAll(Arrays.asList(path.split("/")));

            // A bare name like "item" is rejected. A leading slash adds an empty first entry, and
            // trailing empty entries are dropped by split().
            if (pathElements.size() < 2) {
                throw new Exception("path to repeating elements should have at least 2 elements");
            }

            // Remove last element, i.e. the name of the node
            name = pathElements.pop();

            // Without a suffix, the parent element's name is used, e.g. "parent" in
            // OriginalFilename_parent_0.xml.
            if (suffix == null || suffix.trim().length() == 0) {
                this.suffix = pathElements.peek();
            }

            // Put the rest into string so we can uniquely identify the start
            wrapperPath = stackToXPath(pathElements);

            // Remove last element, i.e. the element we end up when we are past
            // the node
            if (!pathElements.empty()) {
                // Drops the wrapper name, leaving the path the reader returns to once the
                // wrapper's end tag is popped.
                pathElements.pop();
                exitPath = stackToXPath(pathElements);
            }
        }
    }
}
