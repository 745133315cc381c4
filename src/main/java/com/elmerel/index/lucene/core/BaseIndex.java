/*
 * Wraps a Lucene IndexWriter over a given directory and analyzer to carry out the Index lifecycle.
 * open builds the writer and lets subclasses tune it through configureIndexWriter. Subclasses'
 * addIndexEntry turns entries into documents and passes them to addDocument. close optimizes the
 * writer and then closes it. The writer field is the state these calls share, so open must run
 * first, and close does nothing if the writer was never built.
 */
package com.elmerel.index.lucene.core;

import java.io.IOException;

import org.apache.log4j.Category;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

/**
 * Base index.
 */
public abstract class BaseIndex implements Index {

    /**
     * Sets create to true, so the writer starts a fresh index in the directory.
     */
    public BaseIndex(Directory indexDir, Analyzer analyzer) { 
        this(indexDir, analyzer, true); 
    }

    /**
     * The create flag is only read at open, where IndexWriter takes it: true builds a new index,
     * and false appends to the one already in the directory.
     */
    public BaseIndex(Directory indexDir, Analyzer analyzer, boolean create) {
        _directory = indexDir;
        _analyzer = analyzer;
        _create = create;
    }

    /**
     * Must be called before addDocument, since the writer stays null until then; close does
     * nothing before it.
     */
    public void open() throws IndexingException {
        try { 
            _writer = new IndexWriter(_directory, _analyzer, _create);
            // Runs before the writer receives any document, so settings made in this hook apply to
            // every addition.
            configureIndexWriter(_writer);
            if (_log.isInfoEnabled()) { 
                StringBuffer message = new StringBuffer();
                message.append("opened index ");
                message.append(_directory.toString());
                message.append(":");
                message.append(_writer.docCount());
                message.append(" documents");
                _log.info(message.toString());
            }
        } catch (IOException ioX) { 
            throw new IndexingException("index failed to open", ioX); }
    }
    
    public void close() throws IndexingException
    {
        // Allows close after a failed or skipped open, as when CoreIndexer's finally block closes
        // an index whose open never succeeded.
        if (_writer == null) { return; }
        try {
            _writer.optimize(); 
            if (_log.isInfoEnabled()) { 
                _log.info("optimized index");
            }
        } catch (IOException ioX) { 
            // A failed optimize is only logged, so the writer is still closed below.
            _log.error("index failed to optimize", ioX);
        }
        
        try { 
            _writer.close();
            if (_log.isInfoEnabled()) { 
                StringBuffer message = new StringBuffer();
                message.append("closed index ");
                message.append(_directory.toString());
                message.append(":");
                message.append(_writer.docCount());
                message.append(" documents");
                _log.info(message.toString());
            }
        } catch (IOException ioX) { 
            throw new IndexingException("index failed to close", ioX); }
    }

    /**
     * Persists the entry in the index. Subclasses turn the entry into a
     * document and add it with {@link #addDocument(Document)}.
     * @param entry
     * @throws IndexingException
     */
    public abstract void addIndexEntry(IndexEntry entry) throws IndexingException;
    
    protected void addDocument(Document doc) throws IndexingException { 
        try { 
            _writer.addDocument(doc); 
        } catch (IOException ioX) { 
            throw new IndexingException("failed to add document to the index: " + doc, ioX);
        }
    }
    
    /**
     * Hook with an empty body; subclasses override it to adjust the new writer.
     */
    protected void configureIndexWriter(IndexWriter writer) { ; }

    private boolean _create = true;
    private Directory _directory = null;
    private Analyzer _analyzer = null;
    private IndexWriter _writer = null;

    private static final Category _log = Category.getInstance(BaseIndex.class.getName());
}
