package com.elmerel.index.lucene.core;

/**
 * Provider of index entries.
 * @see CoreIndexer
 */
public interface IndexEntryProvider
{
    /**
     * Ensures the provider is up and ready to emit entries that will be added to an index.
     * @throws ProviderException
     * @see #close()
     */
    public void open() throws ProviderException;
    
    /**
     * CoreIndexer calls this in its finally block, even when open failed.
     */
    public void close() throws ProviderException;
    
    public boolean hasNext();
    
    /**
     * After a ProviderException, CoreIndexer calls hasNext again, so the provider must move past
     * the failed entry.
     */
    public IndexEntry next() throws ProviderException;
}
