// Helper shared by the stand-ins for the EDI translator libraries (ipworksedifact.Edifacttranslator,
// ipworksx12.X12translator) and the EDI XML converter library (com.ddtek.xmlconverter), written for
// this project from their callers, not from any library. It converts UN/EDIFACT and X12 text to an
// XML form of its segments, elements and components and back, checks envelope counts and makes
// X12 acknowledgements.
package standin.edi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * EDI text to XML and back.
 * <p>
 * The XML: the root is named after the standard ({@code X12} or {@code EDIFACT}) and holds the
 * delimiters as attributes. Envelopes become {@code Interchange}, {@code FunctionalGroup} and
 * {@code TransactionSet} (X12) or {@code Message} (EDIFACT) elements. A segment is an element named
 * after its tag; element n of segment TAG is {@code TAGnn} (repeated for each repetition), and
 * component m of it is {@code TAGnnmm}. {@code UNA} holds its six characters as text. Inside a
 * message, the segments of a loop are held by one {@code TAGLoop} element for each time the loop
 * comes (see {@link #appendBody}).
 * <p>
 * Reading EDI, the delimiters of an ISA or UNA header win over the settings; writing EDI, the
 * settings win over the root attributes, which win over ISA16 and ISA11 (the component and
 * repetition separators) and the defaults of the standard. Missing envelope trailers are made
 * when EDI is written.
 */
public final class EdiXml {
    public static final String X12 = "X12";
    public static final String EDIFACT = "EDIFACT";

    private static final String[][] CONTAINERS = {{"Interchange", "FunctionalGroup", "TransactionSet"},
            {"Interchange", "FunctionalGroup", "Message"}};
    private static final String[][] HEADERS = {{"ISA", "GS", "ST"}, {"UNB", "UNG", "UNH"}};
    private static final String[][] TRAILERS = {{"IEA", "GE", "SE"}, {"UNZ", "UNE", "UNT"}};
    // fixed widths of the X12 ISA elements
    private static final int[] ISA_WIDTHS = {2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1};
    // element n of segment TAG outside a TAG element
    private static final Pattern BARE_ELEMENT = Pattern.compile("([A-Z][A-Z0-9]{1,2})(\\d{2})");

    /** What the caller sets; null delimiters are taken from the message or the defaults. */
    public static final class Settings {
        /** Standard used when the text does not tell (X12 or EDIFACT); null: X12. */
        public String standard;
        /** Segment terminator, optionally followed by a line break. */
        public String segment;
        public String element;
        public String component;
        public String repetition;
        public String release;
        /** Write empty elements and components to the XML. */
        public boolean includeEmpty = true;
        /** Write the envelope trailers to the XML. */
        public boolean includeFooters = true;
        /** Fail when envelope counts or control numbers do not match. */
        public boolean strict;
    }

    /** Delimiters of an interchange. */
    private static final class Syntax {
        String standard;
        String segment;
        char element;
        char component;
        char repetition;
        char release;
        char decimal = '.';

        boolean isX12() {
            return X12.equals(standard);
        }
    }

    /** One segment: elements, each a list of repetitions, each a list of components. */
    private static final class Segment {
        final String tag;
        final List<List<List<String>>> elements = new ArrayList<List<List<String>>>();

        Segment(final String tag) {
            this.tag = tag;
        }

        Segment(final String tag, final String... values) {
            this(tag);
            for (String value : values)
                add(value);
        }

        void add(final String value) {
            final List<String> components = new ArrayList<String>();
            components.add(value);
            final List<List<String>> repetitions = new ArrayList<List<String>>();
            repetitions.add(components);
            elements.add(repetitions);
        }

        String value(final int position) {
            if (position > elements.size() || elements.get(position - 1).isEmpty()
                    || elements.get(position - 1).get(0).isEmpty())
                return "";
            return elements.get(position - 1).get(0).get(0);
        }
    }

    /** A parsed interchange. */
    private static final class Edi {
        final Syntax syntax;
        final List<Segment> segments = new ArrayList<Segment>();

        Edi(final Syntax syntax) {
            this.syntax = syntax;
        }
    }

    private EdiXml() {
    }

    /**
     * Converts EDI text to XML.
     */
    public static void ediToXml(final String edi, final Writer out, final Settings settings) throws IOException {
        final Edi parsed = parse(edi, settings);

        if (settings.strict) {
            final List<String> errors = check(parsed);
            if (!errors.isEmpty())
                throw new IOException("Invalid EDI: " + String.join("; ", errors));
        }

        writeXml(parsed, out, settings);
    }

    /**
     * Converts the XML form (an element named after the standard, or any element holding segment
     * elements) to EDI text.
     */
    public static void xmlToEdi(final Element root, final Writer out, final Settings settings) throws IOException {
        final Edi edi = fromXml(root, settings);

        if (settings.strict) {
            final List<String> errors = check(edi);
            if (!errors.isEmpty())
                throw new IOException("Invalid EDI: " + String.join("; ", errors));
        }

        writeEdi(edi, out);
    }

    /**
     * Checks EDI text and writes a report: {@code Report} with {@code Errors} (one {@code Error}
     * each) and, for X12, a {@code Receipt} (TA1) and an {@code Acknowledgement} (997), each
     * holding an {@code X12} element in the XML form.
     */
    public static void analyze(final String edi, final Writer out, final Settings settings) throws IOException {
        report(parse(edi, settings), out, settings);
    }

    /**
     * Like {@link #analyze(String, Writer, Settings)} for the XML form.
     */
    public static void analyzeXml(final Element root, final Writer out, final Settings settings) throws IOException {
        report(fromXml(root, settings), out, settings);
    }

    /**
     * @return the number of Error elements in a report made by analyze
     */
    public static int reportErrors(final Element report) {
        return report.getElementsByTagName("Error").getLength();
    }

    /**
     * Reads an XML document (no DTD allowed).
     *
     * @return its root element
     */
    public static Element parseXml(final InputStream in) throws IOException {
        try {
            return builder().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read the XML: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the element the reader stands on (a START_ELEMENT) with all it holds; the reader is
     * left on the matching END_ELEMENT.
     *
     * @return the element, as the root of a new document
     */
    public static Element parseXml(final XMLStreamReader reader) throws IOException {
        try {
            if (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
                throw new IOException("The XML reader does not stand on an element");

            final Document doc = builder().newDocumentBuilder().newDocument();
            Node current = doc;

            while (true) {
                switch (reader.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        final Element element = doc.createElement(reader.getLocalName());
                        for (int i = 0; i < reader.getAttributeCount(); i++)
                            element.setAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                        current.appendChild(element);
                        current = element;
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.SPACE:
                        current.appendChild(doc.createTextNode(reader.getText()));
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        current = current.getParentNode();
                        if (current == doc)
                            return doc.getDocumentElement();
                        break;
                    default:
                        break;
                }
                reader.next();
            }
        } catch (XMLStreamException e) {
            throw new IOException("Cannot read the XML: " + e.getMessage(), e);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static DocumentBuilderFactory builder() throws javax.xml.parsers.ParserConfigurationException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory;
    }

    // ---------------------------------------------------------------- EDI text

    private static char first(final String s, final char def) {
        return s == null || s.isEmpty() ? def : s.charAt(0);
    }

    private static String lineBreaks(final String s, final int from) {
        int end = from;

        while (end < s.length() && (s.charAt(end) == '\r' || s.charAt(end) == '\n'))
            end++;

        return s.substring(from, end);
    }

    private static Syntax defaults(final String standard, final Settings settings) {
        final Syntax syntax = new Syntax();
        final boolean x12 = !EDIFACT.equalsIgnoreCase(standard);

        syntax.standard = x12 ? X12 : EDIFACT;
        syntax.segment = settings.segment != null && !settings.segment.isEmpty() ? settings.segment : x12 ? "~" : "'";
        syntax.element = first(settings.element, x12 ? '*' : '+');
        syntax.component = first(settings.component, ':');
        syntax.repetition = first(settings.repetition, x12 ? '^' : '\0');
        syntax.release = first(settings.release, x12 ? '\0' : '?');

        return syntax;
    }

    private static Edi parse(final String text, final Settings settings) throws IOException {
        String s = text.startsWith("\uFEFF") ? text.substring(1) : text;
        int start = 0;

        while (start < s.length() && Character.isWhitespace(s.charAt(start)))
            start++;

        s = s.substring(start);

        final Syntax syntax;
        int pos = 0;
        Segment una = null;

        if (s.startsWith("ISA") && s.length() > 4) {
            syntax = defaults(X12, settings);
            syntax.element = s.charAt(3);
            int separators = 0;
            int p = -1;
            for (int i = 0; i < s.length() && separators < 16; i++)
                if (s.charAt(i) == syntax.element) {
                    separators++;
                    p = i;
                }
            if (separators < 16 || p + 2 >= s.length())
                throw new IOException("The ISA segment is incomplete");
            syntax.component = s.charAt(p + 1);
            syntax.segment = s.charAt(p + 2) + lineBreaks(s, p + 3);
            syntax.release = first(settings.release, '\0');
            final String[] isa = s.substring(0, p).split(Pattern.quote(String.valueOf(syntax.element)), -1);
            syntax.repetition = isa.length > 12 && isa[11].length() == 1 && !Character.isLetterOrDigit(isa[11].charAt(0))
                    && isa[12].compareTo("00402") >= 0 ? isa[11].charAt(0) : '\0';
        } else if (s.startsWith("UNA") && s.length() >= 9) {
            syntax = defaults(EDIFACT, settings);
            syntax.component = s.charAt(3);
            syntax.element = s.charAt(4);
            syntax.decimal = s.charAt(5);
            syntax.release = s.charAt(6) == ' ' ? '\0' : s.charAt(6);
            syntax.repetition = s.charAt(7) == ' ' ? '\0' : s.charAt(7);
            syntax.segment = s.charAt(8) + lineBreaks(s, 9);
            una = new Segment("UNA");
            una.add(s.substring(3, 9));
            pos = 9;
        } else if (s.startsWith("UNB")) {
            syntax = defaults(EDIFACT, settings);
            final int end = s.indexOf(syntax.segment.charAt(0));
            if (end > 0 && syntax.repetition == '\0' && s.substring(0, end).matches("UNB"
                    + Pattern.quote(String.valueOf(syntax.element)) + "[A-Z]{4}"
                    + Pattern.quote(String.valueOf(syntax.component)) + "4.*"))
                syntax.repetition = '*';
            if (settings.segment == null && end > 0)
                syntax.segment = syntax.segment.charAt(0) + lineBreaks(s, end + 1);
        } else
            syntax = defaults(settings.standard, settings);

        final Edi edi = new Edi(syntax);

        if (una != null)
            edi.segments.add(una);

        final char term = syntax.segment.charAt(0);
        Segment segment = null;
        List<List<String>> element = null;
        List<String> repetition = null;
        StringBuilder value = new StringBuilder();
        boolean split = true;

        for (int i = pos; i <= s.length(); i++) {
            final boolean end = i == s.length();
            final char c = end ? term : s.charAt(i);

            // line breaks and empty segments between segments
            if (segment == null && value.length() == 0 && (end || c == term || Character.isWhitespace(c)))
                continue;

            if (!end && syntax.release != '\0' && c == syntax.release && i + 1 < s.length()) {
                value.append(s.charAt(++i));
                continue;
            }

            if (c == term || c == syntax.element || (split && c == syntax.component)
                    || (split && syntax.repetition != '\0' && c == syntax.repetition)) {
                if (segment == null) {
                    final String tag = value.toString().trim();
                    if (!tag.matches("[A-Za-z][A-Za-z0-9]*"))
                        throw new IOException("Invalid segment tag '" + tag + "' in segment " + (edi.segments.size() + 1));
                    segment = new Segment(tag);
                    split = !"ISA".equals(tag);
                    value = new StringBuilder();
                    if (c == term) {
                        edi.segments.add(segment);
                        segment = null;
                    }
                    continue;
                }

                if (repetition == null)
                    repetition = new ArrayList<String>();
                repetition.add(value.toString());
                value = new StringBuilder();

                if (c == syntax.component && split)
                    continue;

                if (element == null)
                    element = new ArrayList<List<String>>();
                element.add(repetition);
                repetition = null;

                if (c == syntax.repetition && split)
                    continue;

                segment.elements.add(element);
                element = null;

                if (c == term) {
                    edi.segments.add(segment);
                    segment = null;
                }
            } else
                value.append(c);
        }

        return edi;
    }

    private static void escape(final StringBuilder out, final String value, final Syntax syntax) throws IOException {
        final char term = syntax.segment.charAt(0);

        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == term || c == syntax.element || c == syntax.component
                    || (syntax.repetition != '\0' && c == syntax.repetition)
                    || (syntax.release != '\0' && c == syntax.release)) {
                if (syntax.release == '\0')
                    throw new IOException("The value '" + value + "' holds the delimiter '" + c
                            + "' and no release character is set");
                out.append(syntax.release);
            }
            out.append(c);
        }
    }

    private static void writeEdi(final Edi edi, final Writer out) throws IOException {
        final Syntax syntax = edi.syntax;
        final StringBuilder sb = new StringBuilder();

        for (Segment segment : edi.segments) {
            if ("UNA".equals(segment.tag)) {
                sb.append("UNA").append(syntax.component).append(syntax.element).append(syntax.decimal)
                        .append(syntax.release == '\0' ? ' ' : syntax.release)
                        .append(syntax.repetition == '\0' ? ' ' : syntax.repetition).append(syntax.segment);
                continue;
            }

            sb.append(segment.tag);

            final boolean isa = "ISA".equals(segment.tag);

            for (int e = 0; e < segment.elements.size(); e++) {
                sb.append(syntax.element);

                if (isa) {
                    String value = segment.value(e + 1);
                    if (e == 10 && value.length() == 1 && !Character.isLetterOrDigit(value.charAt(0))
                            && syntax.repetition != '\0')
                        value = String.valueOf(syntax.repetition);
                    else if (e == 15)
                        value = String.valueOf(syntax.component);
                    sb.append(pad(value, e));
                    continue;
                }

                final List<List<String>> repetitions = segment.elements.get(e);

                for (int r = 0; r < repetitions.size(); r++) {
                    if (r > 0) {
                        if (syntax.repetition == '\0')
                            throw new IOException("Segment " + segment.tag + " repeats an element but no repetition separator is set");
                        sb.append(syntax.repetition);
                    }
                    final List<String> components = repetitions.get(r);
                    for (int c = 0; c < components.size(); c++) {
                        if (c > 0)
                            sb.append(syntax.component);
                        escape(sb, components.get(c), syntax);
                    }
                }
            }

            sb.append(syntax.segment);
        }

        out.write(sb.toString());
        out.flush();
    }

    private static String pad(final String value, final int index) {
        final int width = index < ISA_WIDTHS.length ? ISA_WIDTHS[index] : value.length();
        final StringBuilder sb = new StringBuilder(value);

        while (sb.length() < width)
            if (index == 12)
                sb.insert(0, '0');
            else
                sb.append(' ');

        return sb.toString();
    }

    // ---------------------------------------------------------------- envelopes

    private static int level(final String[][] table, final Syntax syntax, final String tag) {
        final String[] row = table[syntax.isX12() ? 0 : 1];

        for (int i = 0; i < row.length; i++)
            if (row[i].equals(tag))
                return i;

        return -1;
    }

    /** An open envelope while walking the segments. */
    private static final class Envelope {
        final int level;
        final Segment header;
        int segments = 1;
        int messages;
        int groups;

        Envelope(final int level, final Segment header) {
            this.level = level;
            this.header = header;
        }
    }

    /** The trailer an envelope should have. */
    private static Segment trailer(final Syntax syntax, final Envelope env) {
        final String tag = TRAILERS[syntax.isX12() ? 0 : 1][env.level];

        switch (env.level) {
            case 2:
                return new Segment(tag, String.valueOf(env.segments + 1),
                        env.header.value(syntax.isX12() ? 2 : 1));
            case 1:
                return new Segment(tag, String.valueOf(env.messages), env.header.value(syntax.isX12() ? 6 : 5));
            default:
                return new Segment(tag, String.valueOf(syntax.isX12() || env.groups > 0 ? env.groups : env.messages),
                        syntax.isX12() ? pad(env.header.value(13).trim(), 12) : env.header.value(5));
        }
    }

    /**
     * Walks the segments keeping the envelopes; with complete set, adds missing trailers,
     * otherwise lists the differences between the trailers and the envelopes.
     */
    private static List<String> walk(final Edi edi, final boolean complete) {
        final List<String> errors = new ArrayList<String>();
        final List<Segment> result = new ArrayList<Segment>();
        final List<Envelope> open = new ArrayList<Envelope>();
        final Syntax syntax = edi.syntax;

        for (Segment segment : edi.segments) {
            final int header = level(HEADERS, syntax, segment.tag);
            final int trailer = level(TRAILERS, syntax, segment.tag);

            if (header >= 0) {
                close(open, header, result, syntax, complete, errors);
                for (Envelope env : open) {
                    if (header == 1)
                        env.groups++;
                    if (header == 2)
                        env.messages++;
                }
                open.add(new Envelope(header, segment));
                result.add(segment);
            } else if (trailer >= 0) {
                close(open, trailer + 1, result, syntax, complete, errors);
                if (!open.isEmpty() && open.get(open.size() - 1).level == trailer) {
                    final Envelope env = open.remove(open.size() - 1);
                    final Segment expected = trailer(syntax, env);
                    for (int i = 1; i <= 2; i++)
                        if (!same(expected.value(i), segment.value(i)))
                            errors.add(segment.tag + String.format("%02d", i) + " is '" + segment.value(i)
                                    + "' but should be '" + expected.value(i) + "'");
                } else
                    errors.add(segment.tag + " has no matching " + HEADERS[syntax.isX12() ? 0 : 1][trailer]);
                for (Envelope env : open)
                    env.segments++;
                result.add(segment);
            } else {
                for (Envelope env : open)
                    env.segments++;
                result.add(segment);
            }
        }

        close(open, 0, result, syntax, complete, errors);

        if (complete) {
            edi.segments.clear();
            edi.segments.addAll(result);
        }

        return errors;
    }

    /** Equal as text or, when both are numbers, as numbers ("1" and "0001"). */
    private static boolean same(final String a, final String b) {
        if (a.trim().equals(b.trim()))
            return true;

        try {
            return Long.parseLong(a.trim()) == Long.parseLong(b.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void close(final List<Envelope> open, final int level, final List<Segment> result,
                              final Syntax syntax, final boolean complete, final List<String> errors) {
        while (!open.isEmpty() && open.get(open.size() - 1).level >= level) {
            final Envelope env = open.remove(open.size() - 1);
            if (complete) {
                result.add(trailer(syntax, env));
                for (Envelope outer : open)
                    outer.segments++;
            } else
                errors.add(env.header.tag + " " + trailer(syntax, env).value(2) + " has no "
                        + TRAILERS[syntax.isX12() ? 0 : 1][env.level]);
        }
    }

    private static List<String> check(final Edi edi) {
        return walk(edi, false);
    }

    // ---------------------------------------------------------------- XML

    private static String xmlEscape(final String s, final boolean attribute) {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }

    private static void indent(final StringBuilder sb, final int depth) {
        for (int i = 0; i < depth; i++)
            sb.append("  ");
    }

    private static void leaf(final StringBuilder sb, final int depth, final String name, final String value) {
        indent(sb, depth);
        if (value.isEmpty())
            sb.append('<').append(name).append("/>\n");
        else
            sb.append('<').append(name).append('>').append(xmlEscape(value, false)).append("</").append(name).append(">\n");
    }

    private static void attribute(final StringBuilder sb, final String name, final char value) {
        if (value != '\0')
            sb.append(' ').append(name).append("=\"").append(xmlEscape(String.valueOf(value), true)).append('"');
    }

    private static void writeXml(final Edi edi, final Writer out, final Settings settings) throws IOException {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        appendXml(sb, edi, settings, 0);
        out.write(sb.toString());
        out.flush();
    }

    private static void appendXml(final StringBuilder sb, final Edi edi, final Settings settings, final int baseDepth) {
        final Syntax syntax = edi.syntax;
        final String[] containers = CONTAINERS[syntax.isX12() ? 0 : 1];

        indent(sb, baseDepth);
        sb.append('<').append(syntax.standard).append(" segment=\"").append(xmlEscape(syntax.segment, true)).append('"');
        attribute(sb, "element", syntax.element);
        attribute(sb, "component", syntax.component);
        attribute(sb, "repetition", syntax.repetition);
        attribute(sb, "release", syntax.release);
        if (!syntax.isX12())
            attribute(sb, "decimal", syntax.decimal);
        sb.append(">\n");

        final List<Integer> open = new ArrayList<Integer>();

        for (int i = 0; i < edi.segments.size(); i++) {
            final Segment segment = edi.segments.get(i);
            final int header = level(HEADERS, syntax, segment.tag);
            final int trailer = level(TRAILERS, syntax, segment.tag);

            if (header >= 0) {
                while (!open.isEmpty() && open.get(open.size() - 1) >= header) {
                    indent(sb, baseDepth + open.size());
                    sb.append("</").append(containers[open.remove(open.size() - 1)]).append(">\n");
                }
                indent(sb, baseDepth + open.size() + 1);
                sb.append('<').append(containers[header]).append(">\n");
                open.add(header);
            }

            final boolean closes = trailer >= 0 && open.contains(trailer);

            if (closes)
                while (open.get(open.size() - 1) > trailer) {
                    indent(sb, baseDepth + open.size());
                    sb.append("</").append(containers[open.remove(open.size() - 1)]).append(">\n");
                }

            if (header < 0 && trailer < 0 && !open.isEmpty() && open.get(open.size() - 1) == 2) {
                // the segments of a message up to its trailer
                int end = i;
                while (end < edi.segments.size() && level(HEADERS, syntax, edi.segments.get(end).tag) < 0
                        && level(TRAILERS, syntax, edi.segments.get(end).tag) < 0)
                    end++;
                appendBody(sb, edi.segments, i, end, baseDepth + open.size() + 1, settings);
                i = end - 1;
            } else if (trailer < 0 || settings.includeFooters)
                appendSegment(sb, segment, baseDepth + open.size() + 1, settings);

            if (closes) {
                indent(sb, baseDepth + open.size());
                sb.append("</").append(containers[open.remove(open.size() - 1)]).append(">\n");
            }
        }

        while (!open.isEmpty()) {
            indent(sb, baseDepth + open.size());
            sb.append("</").append(containers[open.remove(open.size() - 1)]).append(">\n");
        }

        indent(sb, baseDepth);
        sb.append("</").append(syntax.standard).append(">\n");
    }

    /**
     * Appends the segments from..to (exclusive) of a message. A segment that comes again after
     * other segments starts a loop: each time it comes, it and the segments up to its next coming
     * (the last time: those of tags seen in the loop) are one TAGLoop element, looked at again for
     * loops inside. Readers that group the elements of one name thus keep the segment order.
     */
    private static void appendBody(final StringBuilder sb, final List<Segment> segments, final int from, final int to,
                                   final int depth, final Settings settings) {
        int i = from;

        while (i < to) {
            final String tag = segments.get(i).tag;
            int next = i + 2;

            while (next < to && !tag.equals(segments.get(next).tag))
                next++;

            if (next >= to) {
                appendSegment(sb, segments.get(i++), depth, settings);
                continue;
            }

            final Set<String> body = new HashSet<String>();
            for (int k = i + 1; k < next; k++)
                body.add(segments.get(k).tag);

            int end = next + 1;
            while (end < to && (tag.equals(segments.get(end).tag) || body.contains(segments.get(end).tag)))
                end++;

            while (i < end) {
                int last = i + 1;
                while (last < end && !tag.equals(segments.get(last).tag))
                    last++;

                indent(sb, depth);
                sb.append('<').append(tag).append("Loop>\n");
                appendSegment(sb, segments.get(i), depth + 1, settings);
                appendBody(sb, segments, i + 1, last, depth + 1, settings);
                indent(sb, depth);
                sb.append("</").append(tag).append("Loop>\n");
                i = last;
            }
        }
    }

    private static void appendSegment(final StringBuilder sb, final Segment segment, final int depth, final Settings settings) {
        final String tag = segment.tag;

        if ("UNA".equals(tag)) {
            leaf(sb, depth, tag, segment.value(1));
            return;
        }

        indent(sb, depth);
        sb.append('<').append(tag).append(">\n");

        for (int e = 0; e < segment.elements.size(); e++) {
            final String name = tag + String.format("%02d", e + 1);

            for (List<String> components : segment.elements.get(e)) {
                if (components.size() == 1) {
                    if (settings.includeEmpty || !components.get(0).isEmpty())
                        leaf(sb, depth + 1, name, components.get(0));
                    continue;
                }

                boolean empty = true;
                for (String component : components)
                    empty &= component.isEmpty();

                if (empty && !settings.includeEmpty)
                    continue;

                indent(sb, depth + 1);
                sb.append('<').append(name).append(">\n");
                for (int c = 0; c < components.size(); c++)
                    if (settings.includeEmpty || !components.get(c).isEmpty())
                        leaf(sb, depth + 2, name + String.format("%02d", c + 1), components.get(c));
                indent(sb, depth + 1);
                sb.append("</").append(name).append(">\n");
            }
        }

        indent(sb, depth);
        sb.append("</").append(tag).append(">\n");
    }

    private static String attr(final Element root, final String name) {
        return root.hasAttribute(name) ? root.getAttribute(name) : null;
    }

    private static List<Element> children(final Element element) {
        final List<Element> list = new ArrayList<Element>();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) node);

        return list;
    }

    private static String name(final Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
    }

    /** A segment element: a short tag whose children are all named tag + digits. */
    private static boolean isSegment(final Element element) {
        final String tag = name(element);

        if (!tag.matches("[A-Z][A-Z0-9]{1,2}"))
            return false;

        for (Element child : children(element))
            if (!name(child).matches(tag + "\\d{2,}"))
                return false;

        return !children(element).isEmpty() || "UNA".equals(tag);
    }

    private static void collect(final Element element, final List<Segment> segments) {
        if (!isSegment(element)) {
            Segment bare = null;

            for (Element child : children(element)) {
                // an element TAGnn whose segment element TAG was left out (a writer that hides the
                // tag of a nested record with one field): the elements that follow in order make
                // one segment
                final Matcher matcher = BARE_ELEMENT.matcher(name(child));

                if (matcher.matches()) {
                    if (bare == null || !bare.tag.equals(matcher.group(1))
                            || bare.elements.size() >= Integer.parseInt(matcher.group(2))) {
                        bare = new Segment(matcher.group(1));
                        segments.add(bare);
                    }
                    addElement(bare, child, false);
                } else {
                    bare = null;
                    collect(child, segments);
                }
            }
            return;
        }

        final String tag = name(element);
        final Segment segment = new Segment(tag);

        if ("UNA".equals(tag)) {
            segment.add(element.getTextContent());
            segments.add(segment);
            return;
        }

        String previous = null;

        for (Element child : children(element)) {
            addElement(segment, child, name(child).equals(previous));
            previous = name(child);
        }

        segments.add(segment);
    }

    /**
     * Adds the element (TAGnn, text or components TAGnnmm) at its position; repeated, as another
     * repetition of the element before.
     */
    private static void addElement(final Segment segment, final Element child, final boolean repeated) {
        final String childName = name(child);
        final int position = Integer.parseInt(childName.substring(segment.tag.length()));

        final List<String> components = new ArrayList<String>();
        final List<Element> parts = children(child);

        if (parts.isEmpty())
            components.add(child.getTextContent());
        else
            for (Element part : parts) {
                if (!name(part).matches(childName + "\\d{2,}"))
                    continue;
                final int index = Integer.parseInt(name(part).substring(childName.length()));
                while (components.size() < index - 1)
                    components.add("");
                components.add(part.getTextContent());
            }

        while (segment.elements.size() < position - 1)
            segment.add("");

        if (repeated && segment.elements.size() == position)
            segment.elements.get(position - 1).add(components);
        else {
            final List<List<String>> repetitions = new ArrayList<List<String>>();
            repetitions.add(components);
            if (segment.elements.size() >= position)
                segment.elements.set(position - 1, repetitions);
            else
                segment.elements.add(repetitions);
        }
    }

    private static Edi fromXml(final Element root, final Settings settings) {
        final List<Segment> segments = new ArrayList<Segment>();
        collect(root, segments);

        String standard = name(root);

        if (!X12.equals(standard) && !EDIFACT.equals(standard)) {
            standard = settings.standard;
            if (!segments.isEmpty()) {
                final String tag = segments.get(0).tag;
                if ("ISA".equals(tag) || "GS".equals(tag) || "ST".equals(tag))
                    standard = X12;
                else if (tag.startsWith("UN"))
                    standard = EDIFACT;
            }
        }

        final Settings merged = new Settings();
        merged.segment = settings.segment != null ? settings.segment : attr(root, "segment");
        merged.element = settings.element != null ? settings.element : attr(root, "element");
        merged.component = settings.component != null ? settings.component : attr(root, "component");
        merged.repetition = settings.repetition != null ? settings.repetition : attr(root, "repetition");
        merged.release = settings.release != null ? settings.release : attr(root, "release");
        // ISA16 names the component separator of an X12 interchange, and ISA11 (when it is not
        // the standards identifier "U") the repetition separator
        final Segment isa = X12.equals(standard) && !segments.isEmpty() && "ISA".equals(segments.get(0).tag)
                ? segments.get(0) : null;
        if (merged.component == null && isa != null)
            merged.component = isa.value(16);
        if (merged.repetition == null && isa != null && isa.value(11).matches("[^A-Za-z0-9]"))
            merged.repetition = isa.value(11);

        final Syntax syntax = defaults(standard, merged);

        if (attr(root, "decimal") != null)
            syntax.decimal = first(attr(root, "decimal"), '.');

        final Edi edi = new Edi(syntax);

        // with no repetition separator, a segment repeating its only element is segments of one
        // tag written one after the other (a writer that leaves out the tag of each record of a
        // nested data set with one field)
        for (Segment segment : segments) {
            if (syntax.repetition == '\0' && segment.elements.size() == 1)
                for (List<String> components : segment.elements.get(0)) {
                    final Segment one = new Segment(segment.tag);
                    one.elements.add(new ArrayList<List<String>>(List.of(components)));
                    edi.segments.add(one);
                }
            else
                edi.segments.add(segment);
        }

        if (!syntax.isX12() && (edi.segments.isEmpty() || !"UNA".equals(edi.segments.get(0).tag))
                && (syntax.component != ':' || syntax.element != '+' || syntax.release != '?'
                || syntax.repetition != '\0' || syntax.segment.charAt(0) != '\''))
            edi.segments.add(0, new Segment("UNA", ""));

        walk(edi, true);

        return edi;
    }

    // ---------------------------------------------------------------- report and acknowledgements

    private static void report(final Edi edi, final Writer out, final Settings settings) throws IOException {
        final List<String> errors = check(edi);
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Report>\n  <Errors>\n");

        for (String error : errors)
            sb.append("    <Error>").append(xmlEscape(error, false)).append("</Error>\n");

        sb.append("  </Errors>\n");

        if (edi.syntax.isX12()) {
            final Segment isa = find(edi, "ISA");
            if (isa != null) {
                final boolean accepted = errors.isEmpty();
                sb.append("  <Receipt>\n");
                appendXml(sb, receipt(edi, isa, accepted), settings, 2);
                sb.append("  </Receipt>\n  <Acknowledgement>\n");
                appendXml(sb, acknowledgement(edi, isa, accepted), settings, 2);
                sb.append("  </Acknowledgement>\n");
            }
        }

        sb.append("</Report>\n");
        out.write(sb.toString());
        out.flush();
    }

    private static Segment find(final Edi edi, final String tag) {
        for (Segment segment : edi.segments)
            if (tag.equals(segment.tag))
                return segment;

        return null;
    }

    /** An ISA answering the given one: sender and receiver swapped, dated now. */
    private static Segment answerIsa(final Segment isa) {
        final Date now = new Date();
        final Segment answer = new Segment("ISA");

        // sender (ISA05, ISA06) and receiver (ISA07, ISA08) change places
        final int[] from = {1, 2, 3, 4, 7, 8, 5, 6, 0, 0, 11, 12, 13, 0, 15, 16};

        for (int i = 0; i < 16; i++)
            answer.add(from[i] > 0 ? isa.value(from[i]) : "");

        answer.elements.set(8, new Segment("X", new SimpleDateFormat("yyMMdd").format(now)).elements.get(0));
        answer.elements.set(9, new Segment("X", new SimpleDateFormat("HHmm").format(now)).elements.get(0));
        answer.elements.set(13, new Segment("X", "0").elements.get(0));

        return answer;
    }

    private static Edi receipt(final Edi edi, final Segment isa, final boolean accepted) {
        final Edi receipt = new Edi(edi.syntax);

        receipt.segments.add(answerIsa(isa));
        receipt.segments.add(new Segment("TA1", isa.value(13).trim(), isa.value(9), isa.value(10),
                accepted ? "A" : "R", accepted ? "000" : "001"));
        walk(receipt, true);

        return receipt;
    }

    private static Edi acknowledgement(final Edi edi, final Segment isa, final boolean accepted) {
        final Edi ack = new Edi(edi.syntax);
        final Date now = new Date();

        ack.segments.add(answerIsa(isa));

        Segment gs = null;
        int sets = 0;
        int control = 0;

        for (Segment segment : edi.segments) {
            if ("GS".equals(segment.tag) || "GE".equals(segment.tag) || "IEA".equals(segment.tag)) {
                if (gs != null)
                    ack.segments.add(new Segment("AK9", accepted ? "A" : "R", String.valueOf(sets),
                            String.valueOf(sets), String.valueOf(accepted ? sets : 0)));
                gs = null;
                if (!"GS".equals(segment.tag))
                    continue;
                gs = segment;
                sets = 0;
                control++;
                ack.segments.add(new Segment("GS", "FA", gs.value(3), gs.value(2),
                        new SimpleDateFormat("yyyyMMdd").format(now), new SimpleDateFormat("HHmm").format(now),
                        String.valueOf(control), "X", gs.value(8)));
                ack.segments.add(new Segment("ST", "997", String.format("%04d", control)));
                ack.segments.add(new Segment("AK1", gs.value(1), gs.value(6)));
            } else if ("ST".equals(segment.tag) && gs != null) {
                sets++;
                ack.segments.add(new Segment("AK2", segment.value(1), segment.value(2)));
                ack.segments.add(new Segment("AK5", accepted ? "A" : "R"));
            }
        }

        if (gs != null)
            ack.segments.add(new Segment("AK9", accepted ? "A" : "R", String.valueOf(sets),
                    String.valueOf(sets), String.valueOf(accepted ? sets : 0)));

        walk(ack, true);

        return ack;
    }
}
