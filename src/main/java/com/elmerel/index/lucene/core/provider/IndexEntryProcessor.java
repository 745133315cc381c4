/*
 * Wraps a provider so that each entry it hands out first passes through handlers chosen by data
 * source name. open, close and hasNext forward to the wrapped provider; next takes that provider's
 * entry and runs process on it before returning it. process walks the entry's data sources and,
 * for each name found in the handler map, replaces the entry with the handler's result, so later
 * handlers see what earlier ones returned.
 */
package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.IndexEntryProvider;
import com.elmerel.index.lucene.core.ProviderException;
import com.elmerel.index.lucene.core.provider.handler.DataSourceHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

public class IndexEntryProcessor implements IndexEntryProvider
{

    /** Log object for this class. */
    protected static final Category _LOG =
            Category.getInstance(IndexEntryProcessor.class.getName());

    protected IndexEntryProvider _provider = null;
    protected HashMap            _handlerMap    = null;

    public IndexEntryProcessor(IndexEntryProvider readingProvider,
                               Map dataSourceHandlerMap)
    {
        setIndexEntryProvider(readingProvider);
        setDataSourceHandlerMap(dataSourceHandlerMap);
    }

    public void setIndexEntryProvider(IndexEntryProvider provider)
    {
        _provider = provider;
    }

    public IndexEntryProvider getIndexEntryProvider()
    {
        return _provider;
    }

    public void setDataSourceHandlerMap(Map dataSourceHandlerMap)
    {
        // Because this is a copy, later changes to the caller's map are ignored, but the copy
        // itself is returned by getDataSourceHandlerMap, so changes made through that take effect.
        _handlerMap = new HashMap(dataSourceHandlerMap);
    }

    public Map getDataSourceHandlerMap()
    {
        return _handlerMap;
    }

    public void open()
            throws ProviderException
    {
        _provider.open();
    }

    public void close()
            throws ProviderException
    {
        _provider.close();
    }

    public boolean hasNext()
    {
        return _provider.hasNext();
    }

    public IndexEntry next()
            throws ProviderException
    {
        IndexEntry next = process(_provider.next());
        if (_LOG.isDebugEnabled()) {
            _LOG.debug("returning: " + next);
        }
        return next;
    }

    /**
     * <p>Passes the entry to the handler registered for each of its data sources.</p>
     */
    protected IndexEntry process(IndexEntry entry)
            throws ProviderException
    {
        // The iterator comes from the original entry, so if a handler returns a different entry
        // object, its data sources are not read again. Each item is cast to Map.Entry with a
        // String key.
        Iterator datasources = entry.getDataSources().iterator();
        while (datasources.hasNext()) {
            Map.Entry datasource = (Map.Entry) datasources.next();
            String name = (String) datasource.getKey();
            DataSourceHandler handler = (DataSourceHandler) _handlerMap.get(name);
            // Data source names with no registered handler leave the entry unchanged.
            if (handler != null) {
                entry = handler.handle(entry, name);
            }
        }
        return entry;
    }
}
