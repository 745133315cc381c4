/*
 * Supplies the index and entry provider that an indexer pairs.
 */
package com.elmerel.index.lucene.core;

public interface IndexConfigurator
{
    public Index getIndex() throws IndexingException;

    public IndexEntryProvider getIndexEntryProvider() throws ProviderException;
}
