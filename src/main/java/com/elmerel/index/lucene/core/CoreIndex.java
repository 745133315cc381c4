/*
 * Turns each index entry into a Lucene document with the supplied DocumentFactory and adds it
 * through the writer inherited from BaseIndex; opening, closing and the create flag come unchanged
 * from the base class.
 */
package com.elmerel.index.lucene.core;

import com.elmerel.index.lucene.core.documentfactory.DocumentException;
import com.elmerel.index.lucene.core.documentfactory.DocumentFactory;

import org.apache.log4j.Category;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.store.Directory;

/**
 * Index implementation that builds its documents with a document factory.
 */
public class CoreIndex extends BaseIndex implements Index
{
    /**
     * Passes create as true.
     */
    public CoreIndex(Directory indexDir, Analyzer analyzer, DocumentFactory factory)
    { this(indexDir, analyzer, factory, true); }

    public CoreIndex(Directory indexDir, Analyzer analyzer, DocumentFactory factory, boolean create)
    {
        super(indexDir, analyzer, create);
        _factory = factory;
    }
    
    /**
     * A DocumentException is only logged, so the call returns normally and CoreIndexer counts the
     * entry as added. Only a failure inside addDocument reaches the caller as an
     * IndexingException.
     */
    public void addIndexEntry(IndexEntry entry) throws IndexingException  
    {
        try { 
            Document doc = _factory.getDocument(entry);
            addDocument(doc);
        } catch (DocumentException docX)
        { _log.error("failed to create document for entry: " + entry, docX); }
    }

    private DocumentFactory _factory = null;

    private final static Category _log = Category.getInstance(CoreIndex.class.getName());
}
