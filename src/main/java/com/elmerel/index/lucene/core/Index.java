package com.elmerel.index.lucene.core;

/**
 * Interface defining an index.
 */
public interface Index
{
    /**
     * Opens the index so data can be added.
     * @see #addIndexEntry
     * @throws IndexingException
     */
    public void open() throws IndexingException;

    /**
     * Closes the index so data can be no longer added; may perform optimizations on index as well.
     * @see #addIndexEntry
     * @throws IndexingException
     */
    public void close() throws IndexingException;

    /**
     * Adds the index entry to the index.
     * @param entry Index entry to persist to the index.
     * @throws IndexingException
     */
    public void addIndexEntry(IndexEntry entry) throws IndexingException;
}
