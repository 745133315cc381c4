package com.elmerel.index.lucene.core;

import java.io.IOException;

import org.apache.log4j.Category;
import org.apache.lucene.store.Directory;

/**
 * No-op index implementation.
 * @see CoreIndexer
 */
public class MockIndex implements Index
{
    /**
     * Stores nothing and only logs each call at debug level, so a provider can run through
     * CoreIndexer without writing an index.
     */
    public MockIndex() { ; }

    public void open() throws IndexingException { _log.debug("opened index"); }

    public void close() throws IndexingException { _log.debug("closed index"); }

    public void addIndexEntry(IndexEntry entry) throws IndexingException
    { _log.debug("got index entry: " + entry); }


    /**
     * Always returns null; the mock index does not have an actual directory.
     */
    public Directory getDirectory() throws IOException { return null; }

    private static final Category _log = Category.getInstance(MockIndex.class.getName());
}
