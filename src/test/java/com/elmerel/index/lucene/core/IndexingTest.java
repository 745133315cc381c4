/*
 * Tests the core indexing path and the properties-based configurator. One test drives CoreIndexer
 * with a hand-written provider into a temporary folder, then reads the result back with
 * IndexReader. Others run against MockIndex, or against ResultSetIndexEntryProvider failures that
 * index() is expected to absorb; these pass simply by returning. The configurator tests read
 * properties files on the test class path and switch the custom-location system property on and
 * off.
 */
package com.elmerel.index.lucene.core;

import com.elmerel.index.lucene.core.documentfactory.CoreDocumentFactory;
import com.elmerel.index.lucene.core.documentfactory.FieldDescriptor;
import com.elmerel.index.lucene.core.provider.MockIndexEntryProvider;
import com.elmerel.index.lucene.core.provider.ResultSetIndexEntryProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class IndexingTest
{
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so every index starts
     * empty.
     */
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Each entry always carries four sources. "note" is given null data, which the first test
     * expects to come out stored as an empty string.
     */
    private static IndexEntry entry(String id, String title)
    {
        IndexEntry entry = new IndexEntry();
        entry.addDataSource("id", id);
        entry.addDataSource("title", title);
        entry.addDataSource("secret", "hidden");
        entry.addDataSource("note", (String)null);
        return entry;
    }

    /** Index and provider of a caller, over properties files on the test class path. */
    static class Configurator extends BaseIndexConfigurator
    {
        /**
         * Both return null because these tests only use the inherited helpers, which read the
         * properties.
         */
        public Index getIndex() { return null; }
        public IndexEntryProvider getIndexEntryProvider() { return null; }
    }

    /**
     * Of the four list items, the null-id entry and the item that makes next() throw are both
     * expected to be skipped without ending the run, leaving only documents "1" and "4".
     */
    @Test public void coreIndexerBuildsIndexAndSkipsBadEntries() throws Exception
    {
        // null in the list makes the provider throw ProviderException for that entry
        final Iterator entries = Arrays.asList(new IndexEntry[] {
            entry("1", "Hello World"), entry(null, "no id"), null, entry("4", "Goodbye") }).iterator();
        // A null in the list is turned into a ProviderException, to check that a failure on one
        // entry does not stop the indexer.
        IndexEntryProvider provider = new IndexEntryProvider() {
            public void open() { ; }
            public void close() { ; }
            public boolean hasNext() { return entries.hasNext(); }
            public IndexEntry next() throws ProviderException {
                IndexEntry next = (IndexEntry)entries.next();
                if (next == null) { throw new ProviderException("bad entry"); }
                return next;
            }
        };
        CoreDocumentFactory factory = new CoreDocumentFactory();
        factory.addFieldDescriptor(new FieldDescriptor("id", true, true, false, false), "id");
        factory.addFieldDescriptor(new FieldDescriptor("title", true, true, true), "title");
        factory.addFieldDescriptor(new FieldDescriptor("secret", true, false, true), "secret");
        factory.addFieldDescriptor(new FieldDescriptor("note", false, true, false), "note");
        // create=true gives an empty index in the temporary folder.
        FSDirectory dir = FSDirectory.getDirectory(_tmp.getRoot(), true);
        CoreIndexer indexer = new CoreIndexer();
        indexer.setIndexEntryProvider(provider);
        indexer.setIndex(new CoreIndex(dir, new StandardAnalyzer(), factory));
        indexer.run();

        IndexReader reader = IndexReader.open(dir);
        assertEquals(2, reader.numDocs());
        // In a fresh index, document numbers follow the order of adding, so document 0 is entry
        // "1" and document 1 is entry "4".
        Document doc = reader.document(0);
        assertEquals("1", doc.get("id"));
        assertEquals("Hello World", doc.get("title"));
        assertEquals("", doc.get("note"));
        // "secret" is not stored, yet the docFreq check below shows that it is indexed.
        assertNull(doc.get("secret"));
        assertEquals("4", reader.document(1).get("id"));
        // StandardAnalyzer lowercases "Hello World" into the term "hello", and only document 0
        // holds it.
        TermDocs hello = reader.termDocs(new Term("title", "hello"));
        assertTrue(hello.next());
        assertEquals(0, hello.doc());
        assertFalse(hello.next());
        // Both kept documents have secret=hidden, so the term's document frequency is 2.
        assertEquals(2, reader.docFreq(new Term("secret", "hidden")));
        reader.close();
    }

    /**
     * The null-id entry does not stop MockIndex; the test only checks that the provider was read
     * to its end.
     */
    @Test public void mockIndexTakesEveryEntry()
    {
        MockIndexEntryProvider provider = new MockIndexEntryProvider(
            Arrays.asList(new IndexEntry[] { entry("1", "a"), entry(null, "b") }));
        CoreIndexer indexer = new CoreIndexer();
        indexer.setIndexEntryProvider(provider);
        indexer.setIndex(new MockIndex());
        indexer.run();
        assertFalse(provider.hasNext());
    }

    /**
     * ARTICLEZ does not exist in the fresh in-memory H2 database, so the query fails; index() must
     * return rather than throw.
     */
    @Test public void coreIndexerReturnsWhenQueryFailsBeforeIndexOpens() throws Exception
    {
        CoreIndexer indexer = new CoreIndexer();
        indexer.setIndexEntryProvider(new ResultSetIndexEntryProvider("jdbc:h2:mem:", "org.h2.Driver",
            "SELECT * FROM ARTICLEZ"));
        indexer.setIndex(new CoreIndex(FSDirectory.getDirectory(_tmp.getRoot(), true), new StandardAnalyzer(),
            new CoreDocumentFactory()));
        indexer.index();
    }

    /**
     * The driver class cannot be loaded, and again index() must return normally.
     */
    @Test public void coreIndexerReturnsWhenDriverIsMissing() throws Exception
    {
        CoreIndexer indexer = new CoreIndexer();
        indexer.setIndexEntryProvider(new ResultSetIndexEntryProvider("jdbc:nothing:x", "no.such.Driver", "select 1"));
        indexer.setIndex(new MockIndex());
        indexer.index();
    }

    /**
     * The default properties file gives target/default-index and a working connection, which
     * SELECT 1 proves.
     */
    @Test public void configuratorReadsDefaultOrCustomLocation() throws Exception
    {
        Configurator configurator = new Configurator();
        assertEquals("target/default-index", configurator.getIndexPath());
        Connection connection = configurator.getConnection();
        ResultSet one = connection.createStatement().executeQuery("SELECT 1");
        assertTrue(one.next());
        connection.close();

        // The finally block clears the property, so later tests in the same JVM load the default
        // file again.
        try {
            System.setProperty(BaseIndexConfigurator.CUSTOM_LOCATION_KEY, "custom.properties");
            assertEquals("target/custom-index", new Configurator().getIndexPath());
            System.setProperty(BaseIndexConfigurator.CUSTOM_LOCATION_KEY, "no-such.properties");
            try {
                new Configurator();
                fail("loaded a missing properties file");
            } catch (IllegalStateException x) { assertTrue(x.getMessage(), x.getMessage().contains("no-such.properties")); }
        } finally {
            System.clearProperty(BaseIndexConfigurator.CUSTOM_LOCATION_KEY);
        }
    }

    /**
     * The assertions imply that "list" holds b, a, b: generateSet drops the duplicate, while
     * generateList keeps order and repeats.
     */
    @Test public void configuratorGeneratesCollections()
    {
        Configurator configurator = new Configurator();
        assertEquals(new HashSet(Arrays.asList(new String[] { "a", "b" })), configurator.generateSet("list"));
        assertEquals(Arrays.asList(new String[] { "b", "a", "b" }), configurator.generateList("list"));
        Map fields = new HashMap();
        fields.put("title", "t");
        fields.put("body", "b");
        assertEquals(fields, configurator.generateMap("fields"));
        // Once the delimiter is ";", the comma in "y,z" is no longer a split point.
        configurator.setValueDelimiter(";");
        assertEquals(Arrays.asList(new String[] { "x", "y,z" }), configurator.generateList("semicolons"));
    }
}
