/*
 * Checks XmlDataSourceHandler as driven by IndexEntryProcessor. Each case wraps one entry (id=7,
 * xml=the given text) in a MockIndexEntryProvider, and lets the processor parse the xml source
 * with the handler. It reads back the processed entry, calling open, next and close in that order.
 */
package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.ProviderException;
import com.elmerel.index.lucene.core.provider.handler.XmlDataSourceHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class IndexEntryProcessorTest
{
    /** Runs one entry, id=7 and xml=the given data, through an IndexEntryProcessor with the handler. */
    private static IndexEntry process(XmlDataSourceHandler handler, String xml) throws ProviderException
    {
        IndexEntry entry = new IndexEntry();
        entry.addDataSource("id", "7");
        entry.addDataSource("xml", xml);
        IndexEntryProcessor processor = new IndexEntryProcessor(
            new MockIndexEntryProvider(Collections.singletonList(entry)), Collections.singletonMap("xml", handler));
        processor.open();
        IndexEntry processed = processor.next();
        processor.close();
        return processed;
    }

    /**
     * p and li both map to body, so text from both kinds of element is appended to the one field.
     */
    private static Map elements()
    {
        Map elements = new HashMap();
        elements.put("title", "title");
        elements.put("p", "body");
        elements.put("li", "body");
        return elements;
    }

    @Test public void mappedElementsIgnoredAndPaddedElements() throws Exception
    {
        XmlDataSourceHandler handler = new XmlDataSourceHandler(elements(),
            new HashSet(Arrays.asList(new String[] { "note" })), new HashSet(Arrays.asList(new String[] { "li" })));
        IndexEntry entry = process(handler, "<doc><title>T</title><p>one <note>skip <i>this</i> too</note> two</p>"
            + "<ul><li>a</li><li>b</li></ul></doc>");
        assertEquals("T", entry.getData("title"));
        // note and its nested i are dropped, leaving the two spaces that stood around them: "one
        // two". Each li then adds " a " and " b ", which fits a space being placed on each side of
        // a padded element.
        assertEquals("one  two a  b ", entry.getData("body"));
        // Sources not named in the handler map, such as id, pass through unchanged.
        assertEquals("7", entry.getData("id"));
    }

    @Test public void headerBeforeFragmentAndExternalDtdOffline() throws Exception
    {
        // The header is put in front of the fragment, so the internal entity dash it declares
        // expands to "--" inside p.
        XmlDataSourceHandler withHeader = new XmlDataSourceHandler(elements(), "<!DOCTYPE doc [<!ENTITY dash \"--\">]>");
        assertEquals("a--b", process(withHeader, "<doc><p>a&dash;b</p></doc>").getData("body"));

        XmlDataSourceHandler handler = new XmlDataSourceHandler(elements());
        // The DTD is declared by an unreachable SYSTEM URL, and the test expects the parse to
        // succeed and yield the body anyway.
        assertEquals("x", process(handler,
            "<!DOCTYPE doc SYSTEM \"http://dtd.invalid/doc.dtd\"><doc><p>x</p></doc>").getData("body"));
    }

    /**
     * Mismatched tags must surface as ProviderException, not as a parser exception.
     */
    @Test(expected = ProviderException.class) public void malformedXmlGivesProviderException() throws Exception
    {
        process(new XmlDataSourceHandler(elements()), "<doc><p>x</doc>");
    }
}
