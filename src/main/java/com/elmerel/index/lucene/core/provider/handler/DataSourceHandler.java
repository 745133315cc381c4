/*
 * Declares a step that turns an IndexEntry into another by processing one of its named data
 * sources.
 */
package com.elmerel.index.lucene.core.provider.handler;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.ProviderException;

public interface DataSourceHandler {

    public IndexEntry handle(IndexEntry entry, String name) throws ProviderException;
}
