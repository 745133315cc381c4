package com.elmerel.index.lucene.core;

/**
 * Interface for indexers; requires that users set the index entry provider and index. Each
 * is left as an interface to allow for more specific implementations.
 * @see #setIndex(Index)
 * @see #setIndexEntryProvider(IndexEntryProvider)
 * @see Index
 * @see IndexEntryProvider
 */
public interface Indexer extends Runnable
{
    /**
     * Creates an index from the entries provided by an index entry provider.
     */
    public void index();
    
    /**
     * Set both the index and the provider before index or run is called.
     */
    public void setIndex(Index index);
    
    public void setIndexEntryProvider(IndexEntryProvider provider);
}
