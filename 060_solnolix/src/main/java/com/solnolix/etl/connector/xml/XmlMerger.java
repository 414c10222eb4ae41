/*
 * Concatenates the children of one repeating wrapper element from several XML inputs into a single
 * XML output, either through direct merge calls or as a split step driven by configureSplit, split
 * and close. A slash-separated path is cut into a wrapper path and an exit path one level higher,
 * and these bound the streamed copy. The first input that reaches the wrapper creates the shared
 * writer and, when the header is kept, replays its events up to and including the wrapper start.
 * Later inputs contribute only wrapper contents, and close must follow the last merge to end the
 * document and release the stream.
 */
package com.solnolix.etl.connector.xml;

import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoStatus;
import com.solnolix.io.SplitProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.XMLEvent;

/**
 * The <code>XmlMerger</code> merges multiple xml files into single file.
 */
public class XmlMerger implements SplitProcessor {
  private static final String REPEATING_SEGMENT_PATH = "merge.repeating.segment.path";
  private static final String KEEP_MAIN_SEGMENT = "merge.keep.main.segment";
  /**
   * Path of the element whose children are copied, e.g. "/root/items" for the path
   * "/root/items/item".
   */
  private String wrapperPath;
  /**
   * Path one level above the wrapper, e.g. "/root"; copying stops when the tracked path shrinks
   * back to it.
   */
  private String exitPath;
  private boolean includeHeader = false;
  private OutputStream out = null;
  /**
   * Null until the first wrapper is found, so it also tells merge whether the current input is the
   * first one.
   */
  private XMLEventWriter writer = null;
  private String toFilename = null;
  /**
   * Set only by split; close hands the finished output to it.
   */
  private IoProcessor destination = null;

  public XmlMerger() {
  }

  public XmlMerger(
    final String path,
    final String outputFile,
    final boolean includeHeader) throws Exception {
    this(path, new FileOutputStream(new File(outputFile)), includeHeader);
  }

  public XmlMerger(
    final String path,
    final OutputStream out,
    final boolean includeHeader) throws IllegalArgumentException {
    this.out = out;
    this.includeHeader = includeHeader;
    setPath(path);
  }

  private void setPath(final String path) {
    Stack<String> pathElements = new Stack<>();
    // "/root/items/item" splits into "", "root", "items" and "item"; popping "item" gives
    // wrapperPath "/root/items" and popping "items" gives exitPath "/root".
    pathElements.addAll(Arrays.asList(path.split("/")));
    if (pathElements.size() < 2)
      throw new IllegalArgumentException("path to repeating elements should have at least 2 elements");
    pathElements.pop();
    wrapperPath = stackToXPath(pathElements);
    if (!pathElements.empty()) {
      pathElements.pop();
      exitPath = stackToXPath(pathElements);
    }
  }

  private String stackToXPath(final Stack<String> stack) {
    StringBuilder xPath = new StringBuilder();
    // Stack iterates from bottom to top, so segments come out in document order; empty segments
    // add no slash.
    stack.iterator().forEachRemaining(element -> xPath.append(element.length() > 0 ? "/" : "").append(element));
    return xPath.toString();
  }

  public void merge(final String filePath) throws Exception {
    merge(new FileInputStream(new File(filePath)));
  }

  public void merge(final InputStream stream) throws Exception {
    XMLEventReader xmlEventReader = null;
    Stack<String> currentPath = new Stack<>();
    List<XMLEvent> header = new ArrayList<>();
    // Only the first input's leading events are gathered as the header.
    boolean firstFile = writer == null;
    try {
      XMLInputFactory inputFactory = XMLInputFactory.newInstance();
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      xmlEventReader = inputFactory.createXMLEventReader(stream);
      boolean found = false;
      while (xmlEventReader.hasNext()) {
        XMLEvent event = xmlEventReader.nextEvent();
        if (event.isStartElement()) {
          // Only local names are tracked, so prefixes and namespaces do not affect path matching.
          currentPath.push(event.asStartElement().getName().getLocalPart());
          if (wrapperPath.equals(stackToXPath(currentPath))) {
            found = true;
            // The wrapper start event joins a copy of the header, so it is written once, when the
            // writer is created.
            List<XMLEvent> thisHeader = new ArrayList<>(header);
            thisHeader.add(event);
            // nextTag skips whitespace to the first child tag, which is pushed so the path sits
            // below the exit path.
            event = xmlEventReader.nextTag();
            if (event.isStartElement())
              currentPath.push(event.asStartElement().getName().getLocalPart());
            if (writer == null)
              initXmlWriter(thisHeader);
            // Reading the wrapper's end tag pops back to the exit path and ends the loop before
            // that tag is written. This leaves the wrapper open for the next input's children.
            while (!stackToXPath(currentPath).equals(exitPath)) {
              writer.add(event);
              event = xmlEventReader.nextEvent();
              if (event.isEndElement())
                currentPath.pop();
              else if (event.isStartElement())
                currentPath.push(event.asStartElement().getName().getLocalPart());
            }
          } else if (includeHeader && firstFile)
            header.add(event);
        } else {
          if (includeHeader && firstFile)
            header.add(event);
          if (event.isEndElement())
            currentPath.pop();
        }
      }
      // A wrapper occurring several times in one input has every occurrence's children copied;
      // none at all is an error.
      if (!found)
        throw new Exception("Repeating element specified in path wasn't found");
    } finally {
      // Closing an XMLEventReader does not close its source, so the stream is closed separately.
      if (xmlEventReader != null)
        xmlEventReader.close();
      if (stream != null)
        stream.close();
    }
  }

  private void initXmlWriter(List<XMLEvent> header) throws Exception {
    XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
    // Let the writer add missing namespace declarations for the copied events
    xmlOutputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", true);
    writer = xmlOutputFactory.createXMLEventWriter(out);
    // Without a kept header the list holds only the wrapper start, so a declaration is created
    // first; a kept header normally begins with the source's own StartDocument event.
    if (header.size() < 2) {
      XMLEventFactory eventFactory = XMLEventFactory.newInstance();
      XMLEvent event = eventFactory.createStartDocument("UTF-8", "1.0", true);
      writer.add(event);
    }
    for (XMLEvent event: header)
      writer.add(event);
  }
  
  @Override
  public void close() throws Exception {
    try {
      // Ending the document closes the open wrapper and any kept enclosing elements.
      if (writer != null) {
        writer.add(XMLEventFactory.newInstance().createEndDocument());
        writer.flush();
      }
      // Only split sets destination, so stream-based use skips this hand-off.
      if (out != null && destination != null)
        destination.dumpOutput(out, null);
    } finally {
      if (writer != null) {
        // Close failures are logged at level 3 so that the output stream still gets closed.
        try {
          writer.close();
        } catch (Exception ex) {
          Logger.log(3, EtlLogger.class,
            "Error closing writer");
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception ex) {
          Logger.log(3, EtlLogger.class,
            "Error closing output stream");
        }
      }
    }
  }

  @Override
  public void configureSplit(final Properties properties, final String toFilename)
    throws IllegalArgumentException {
    if (Utils.isNothing(toFilename))
      throw new IllegalArgumentException(
        "File name to merge to cannot be null");
    if (properties == null)
      throw new IllegalArgumentException("Properties are not set");

    setPath(Utils.makeString(properties.getProperty(REPEATING_SEGMENT_PATH)));
    // A missing merge.keep.main.segment property is read with true as the fallback.
    includeHeader = Utils.str2Bool(properties.getProperty(KEEP_MAIN_SEGMENT), true);
    this.toFilename = toFilename;
  }

  @Override
  public IoStatus split(
      final IoProcessor source, final IoProcessor destination,
      final String fromFolder, final String toFolder,
      final String filename) throws Exception {

    // The output is opened once, on the first split call, and is named after the file part of
    // toFilename inside toFolder.
    if (out == null) {
      this.destination = destination;
      out = destination.getOutputStream(
          FileUtils.getFilename(
              FilenameUtils.getName(this.toFilename),
              toFolder, null, false));
    }

    InputStream in = null;
    IoStatus ret = new IoStatus(false);
    try {
      in = source.get(fromFolder, filename);

      // A missing input ends processing without calling source.done.
      if (in == null)
        return new IoStatus(false);

      merge(in);
      ret.setContinue(true);
    } finally {
      // source.done runs only after a successful merge, and its result decides whether to
      // continue; if merge throws, the status stays false.
      if (ret.isContinue())
        ret.setContinue(source.done());
    }

    return ret;
  }

  @Override
  public String getAction() {
    return "merge";
  }

  @Override
  public boolean supportsParallel() {
    // Every call writes through one shared writer and output stream, so inputs must be merged one
    // at a time.
    return false;
  }
}
