/*
 * Wraps one provider and collapses each run of consecutive entries with equal key values into a
 * single merged entry. It reads one entry ahead: open fills _nextEntry, hasNext checks only that
 * look-ahead, and next keeps pulling entries until it meets one with different keys, which it
 * holds for the following call. Only adjacent entries merge, so equal keys separated by another
 * key give two results.
 */
package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.IndexEntryProvider;
import com.elmerel.index.lucene.core.ProviderException;

import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Category;

public class IndexEntryMergingProvider extends BaseKeyedIndexEntryProvider
    implements IndexEntryProvider
{
    protected IndexEntryProvider _provider  = null;
    /**
     * A null value means nothing is buffered, so hasNext stays false until open has run.
     */
    protected IndexEntry         _nextEntry = null;

    /** Log object for this class. */
    protected static final Category _LOG = 
        Category.getInstance(IndexEntryMergingProvider.class.getName());

    public IndexEntryMergingProvider(IndexEntryProvider provider, List keyNames)
    {
        super(keyNames);
        setIndexEntryProvider(provider);
    }

    public void setIndexEntryProvider(IndexEntryProvider provider)
    {
        _provider = provider;
    }

    public IndexEntryProvider getIndexEntryProvider()
    {
        return _provider;
    }

    public void open()
        throws ProviderException
    {
        _provider.open();
        if (_provider.hasNext()) {
            // Filling the look-ahead here is the only way hasNext becomes true; without open this
            // provider appears empty.
            _nextEntry = _provider.next();
        }
    }

    public void close()
        throws ProviderException
    {
        _provider.close();
    }

    public boolean hasNext()
    {
        return (_nextEntry != null);
    }

    public IndexEntry next()
        throws ProviderException
    {
        IndexEntry next = null;
        if (!hasNext()) {
            throw new NoSuchElementException("IndexEntryProvider is empty.");
        }
        next = _nextEntry;
        // With key values 1, 1, 2 in turn, next returns the first 1 with the second merged into it
        // and leaves 2 in _nextEntry; the loop stops once _nextEntry holds a non-matching entry.
        _nextEntry = null;
        // merge following entries with equal keys into the current one
        while (_provider.hasNext() && _nextEntry == null) {
            _nextEntry = _provider.next();
            if (keysEqual(next, _nextEntry)) {
                next.merge(_nextEntry, getKeyNames());
                _nextEntry = null;
            }
        }
        if (_LOG.isDebugEnabled()) {
            _LOG.debug("returning: " + next);
        }
        return next;
    }
}
