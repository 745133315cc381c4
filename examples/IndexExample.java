/*
 * Builds a Lucene index from the rows of an SQL query, with an XML column broken out into fields.
 * main creates the configurator and hands its provider and index to a CoreIndexer, then runs it.
 * getIndexEntryProvider wraps a result-set provider in an IndexEntryProcessor, which passes one
 * column through an XmlDataSourceHandler. getIndex builds a CoreDocumentFactory from field lists
 * held in the properties, and puts a CoreIndex over a freshly created folder.
 */
import com.elmerel.index.lucene.core.BaseIndexConfigurator;
import com.elmerel.index.lucene.core.CoreIndex;
import com.elmerel.index.lucene.core.CoreIndexer;
import com.elmerel.index.lucene.core.Index;
import com.elmerel.index.lucene.core.IndexEntryProvider;
import com.elmerel.index.lucene.core.IndexingException;
import com.elmerel.index.lucene.core.ProviderException;
import com.elmerel.index.lucene.core.documentfactory.CoreDocumentFactory;
import com.elmerel.index.lucene.core.documentfactory.FieldDescriptor;
import com.elmerel.index.lucene.core.provider.IndexEntryProcessor;
import com.elmerel.index.lucene.core.provider.ResultSetIndexEntryProvider;
import com.elmerel.index.lucene.core.provider.handler.XmlDataSourceHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.store.FSDirectory;

/**
 * Example: indexes the rows of an SQL query, pulling fields out of an XML column, with the
 * settings of index.properties on the class path (or of the file named by the system property
 * com.elmerel.index.configuratorPropFile). Run from the project root; see the README.
 */
public class IndexExample extends BaseIndexConfigurator
{
    public static void main(String[] args) throws Exception
    {
        IndexExample configurator = new IndexExample();
        CoreIndexer indexer = new CoreIndexer();
        // Both setters are called before run, so the indexer has its provider and its index when
        // it starts.
        indexer.setIndexEntryProvider(configurator.getIndexEntryProvider());
        indexer.setIndex(configurator.getIndex());
        indexer.run();
    }

    public IndexEntryProvider getIndexEntryProvider() throws ProviderException
    {
        // The handler is built from three property-derived collections, in order: the
        // element-to-field map, the ignored elements and the padded elements, as
        // IndexEntryProcessorTest exercises them.
        XmlDataSourceHandler handler = new XmlDataSourceHandler(generateMap("example.elements"),
            generateSet("example.ignored"), generateSet("example.padded"));
        try {
            // SQLException from connecting or preparing the query is rethrown as
            // ProviderException, so callers deal with one failure type per side.
            ResultSetIndexEntryProvider rows = new ResultSetIndexEntryProvider(getConnection(), getProperty("example.sql"));
            // The handler is keyed by the column name from example.xmlColumn, so only that
            // column's data is parsed as XML.
            return new IndexEntryProcessor(rows, Collections.singletonMap(getProperty("example.xmlColumn"), handler));
        } catch (SQLException sqlX) { throw new ProviderException("failed to connect", sqlX); }
    }

    public Index getIndex() throws IndexingException
    {
        CoreDocumentFactory factory = new CoreDocumentFactory();
        // Each name in example.fields also serves as the entry's data source key (the second
        // argument below), and its list example.fields.<name> holds four values, such as
        // title,true,true,true.
        for (Iterator names = generateSet("example.fields").iterator(); names.hasNext();) {
            String name = (String)names.next();
            List field = generateList("example.fields." + name);
            // The last three values count as true only when they are exactly "true", so "TRUE" or
            // a blank gives false; a list with fewer than four values throws
            // IndexOutOfBoundsException.
            factory.addFieldDescriptor(new FieldDescriptor((String)field.get(0), "true".equals(field.get(1)),
                "true".equals(field.get(2)), "true".equals(field.get(3))), name);
        }
        // An IOException from opening the folder is rethrown as IndexingException naming the path.
        try {
            // create=true makes the index anew on each run
            return new CoreIndex(FSDirectory.getDirectory(getIndexPath(), true), new StandardAnalyzer(), factory);
        } catch (IOException ioX) { throw new IndexingException("failed to open " + getIndexPath(), ioX); }
    }
}
