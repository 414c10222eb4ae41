/*
 * Splits text, JSON and XML files with the split processors and merges XML parts back with
 * XmlMerger. Both ends use FileProcessor on temporary folders. split writes the content into from/
 * and configures the processor with a limit of two rows plus any key:value properties. It splits
 * into a folder named to plus the file name, then returns each produced file as "name:content" in
 * name order. configureSplit is always called before split. The XML test feeds the split parts to
 * XmlMerger one at a time, then closes it before reading the result.
 */
package com.solnolix.etl.connector;

import com.solnolix.etl.connector.json.JsonSplitProcessor;
import com.solnolix.etl.connector.text.TextSplitProcessor;
import com.solnolix.etl.connector.xml.XmlMerger;
import com.solnolix.etl.connector.xml.XmlSplitProcessor;
import com.solnolix.io.FileProcessor;
import com.solnolix.io.IoStatus;
import com.solnolix.io.SplitProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Splitting big text, JSON and XML files into files of at most so many records, and merging XML
 * files back, between two folders of the file transport.
 */
class SplitProcessorsTest {
    @TempDir
    Path dir;

    /**
     * Each prop is split at its first colon, so a value may contain colons but a key may not. The
     * row limit is set first, so a prop with the same key replaces it.
     */
    List<String> split(final SplitProcessor processor, final String name, final String content,
                       final String... props) throws Exception {
        final Path from = Files.createDirectories(dir.resolve("from"));
        // Output folders are named per input file, so c.xml goes to toc.xml, which the merge test
        // later reads from.
        final Path to = Files.createDirectories(dir.resolve("to" + name));
        Files.writeString(from.resolve(name), content);
        final Properties properties = new Properties();
        properties.setProperty(BaseSplitProcessor.MAX_NUMBER_OF_ROWS_PROP, "2");
        for (String prop : props)
            properties.setProperty(prop.substring(0, prop.indexOf(':')), prop.substring(prop.indexOf(':') + 1));
        processor.configureSplit(properties, name);

        // Folder paths get a trailing / and the file name is passed separately.
        final IoStatus status = processor.split(new FileProcessor(), new FileProcessor(), from + "/", to + "/", name);

        final List<String> ret = new ArrayList<>();
        try (Stream<Path> files = Files.list(to)) {
            for (Path file : files.sorted().toList())
                ret.add(file.getFileName() + ":" + Files.readString(file).replace("<?xml version='1.0' encoding='UTF-8'?>", ""));
        }
        // The status must count exactly the files found in the folder.
        assertEquals(ret.size(), status.getNumberOfFiles());
        return ret;
    }

    @Test
    void textSplitRepeatsHeaderInEveryFile() throws Exception {
        // Five data rows with a limit of 2 give parts of 2, 2 and 1 rows, each starting with the
        // header line.
        assertEquals(List.of("a_0.csv:id,name\n1,a\n2,b\n", "a_1.csv:id,name\n3,c\n4,d\n", "a_2.csv:id,name\n5,e\n"),
                split(new TextSplitProcessor(), "a.csv", "id,name\n1,a\n2,b\n3,c\n4,d\n5,e\n"));
    }

    @Test
    void jsonSplitKeepsTheMainObjectAroundEachPart() throws Exception {
        // The /items=items mapping names the parts b_items_N. keep.main.segment keeps "batch":7
        // around each slice of the array, so three items give parts of 2 and 1.
        assertEquals(List.of("b_items_0.json:{\"batch\":7,\"items\":[{\"id\":1},{\"id\":2}]}",
                        "b_items_1.json:{\"batch\":7,\"items\":[{\"id\":3}]}"),
                split(new JsonSplitProcessor(), "b.json", "{\"batch\":7,\"items\":[{\"id\":1},{\"id\":2},{\"id\":3}]}",
                        "repeating.segments.paths:/items=items", "keep.main.segment:true"));
        // Without a repeating path, configuring the JSON split is rejected.
        assertThrows(IllegalArgumentException.class, () -> new JsonSplitProcessor().configureSplit(new Properties(), "b.json"));
    }

    @Test
    void xmlSplitAndMergeGiveTheDocumentBack() throws Exception {
        final String xml = "<root><head>h</head><items><item>1</item><item>2</item><item>3</item></items></root>";
        // Even with nothing after '=', the expected part names carry items, the element that holds
        // the repeated item.
        final List<String> parts = split(new XmlSplitProcessor(), "c.xml", xml,
                "repeating.segments.paths:/root/items/item=", "keep.main.segment:true");
        assertEquals(List.of("c_items_0.xml:<root><head>h</head><items><item>1</item><item>2</item></items></root>",
                "c_items_1.xml:<root><head>h</head><items><item>3</item></items></root>"), parts);

        final XmlMerger merger = new XmlMerger();
        final Properties properties = new Properties();
        properties.setProperty("merge.repeating.segment.path", "/root/items/item");
        merger.configureSplit(properties, "merged.xml");
        // This is the folder split wrote to, "to" plus c.xml.
        final Path partsFolder = dir.resolve("toc.xml");
        final Path out = Files.createDirectories(dir.resolve("merged"));
        // Each part name is the text before ':' in the list entry. All parts go into the one
        // merged.xml set by configureSplit.
        for (String part : parts)
            merger.split(new FileProcessor(), new FileProcessor(), partsFolder + "/", out + "/", part.substring(0, part.indexOf(':')));
        merger.close();

        // The regex removes any XML declaration, whatever its quoting.
        assertEquals(xml, Files.readString(out.resolve("merged.xml")).replaceAll("<\\?xml[^>]*\\?>", ""));
    }

    @Test
    void xmlSplitGoesOnAcrossWrappersWithoutLosingItems() throws Exception {
        // Item 3 ends a part alone although the limit is 2, because the next item sits in a second
        // items wrapper. Parts stay within one wrapper, and item 4 gets its own file.
        assertEquals(List.of("d_items_0.xml:<root><items><item>1</item><item>2</item></items></root>",
                        "d_items_1.xml:<root><items><item>3</item></items></root>",
                        "d_items_2.xml:<root><items><item>4</item></items></root>"),
                split(new XmlSplitProcessor(), "d.xml", "<root><items><item>1</item><item>2</item><item>3</item></items>"
                        + "<items><item>4</item></items></root>", "repeating.segments.paths:/root/items/item=",
                        "keep.main.segment:true"));
    }
}
