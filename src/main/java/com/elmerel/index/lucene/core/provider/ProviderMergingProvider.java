/*
 * Combines several providers into one stream, picking the lowest key each time and merging entries
 * from different providers whose keys compare equal. Each provider has one look-ahead slot; next
 * refills empty slots, chooses the slot with the lowest key, merges into it the other slots that
 * match it, returns it, and keeps the rest for later calls. Output comes out in ascending key
 * order when each provider's own entries do.
 */
package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.IndexEntryProvider;
import com.elmerel.index.lucene.core.ProviderException;

import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Category;

/**
 * <p>ProviderMergingProvider takes a list of IndexEntryProvider objects and their associated
 * key names and provides a merged view of their data.</p>
 *
 */
public class ProviderMergingProvider extends BaseKeyedIndexEntryProvider 
    implements IndexEntryProvider
{
    protected IndexEntryProvider[] _provider  = null;
    /**
     * One slot per provider, at the same index, where null means nothing is buffered;
     * setIndexEntryProviders keeps both arrays the same length.
     */
    protected IndexEntry[]         _nextEntry = null;

    /** Log object for this class. */
    protected static final Category _LOG = 
        Category.getInstance(ProviderMergingProvider.class.getName());

    public ProviderMergingProvider(List providers, List keyNames)
    {
        super(keyNames);
        setIndexEntryProviders(providers);
    }

    public void setIndexEntryProviders(List providers)
    {
        _provider = (IndexEntryProvider[])providers.toArray(new IndexEntryProvider[providers.size()]);
        // Replacing the providers also discards any buffered entries.
        _nextEntry = new IndexEntry[providers.size()];
    }

    public void open()
        throws ProviderException
    {
        for (int i = 0; i < _provider.length; i++) {
            _provider[i].open();
        }
    }

    public void close()
        throws ProviderException
    {
        for (int i = 0; i < _provider.length; i++) {
            _provider[i].close();
        }
    }

    public boolean hasNext()
    {
        boolean hasNext = false;
        // A provider counts if its slot holds an entry or it has more to read, so buffered entries
        // are still returned after their provider is exhausted.
        for (int i = 0; i < _nextEntry.length && !hasNext; i++) {
            hasNext = (_nextEntry[i] != null || _provider[i].hasNext());
        }
        return hasNext;
    }

    public IndexEntry next()
        throws ProviderException
    {
        IndexEntry next = null;
        if (!hasNext()) {
            throw new NoSuchElementException("IndexEntryProvider is empty.");
        }
        // pick the entry with the lowest key, merging entries whose keys equal it
        int low = -1;
        for (int i = 0; i < _nextEntry.length; i++) {
            if (_nextEntry[i] == null && _provider[i].hasNext()) {
                _nextEntry[i] = _provider[i].next();
            }
            if (_nextEntry[i] != null) {
                if (low == -1) {
                    low = i;
                } else {
                    // Each slot is merged only against the current lowest. With keys 5, 3, 3, low
                    // moves to slot 1 and slot 2 merges into it. With 5, 5, 3, slot 1 merges into
                    // slot 0 and low moves to slot 2, while the merged 5 stays buffered for a
                    // later call.
                    int rc = compareKeys(_nextEntry[low], _nextEntry[i]);
                    if (rc > 0) {
                        low = i;
                    } else if (rc == 0) {
                        _nextEntry[low].merge(_nextEntry[i], getKeyNames());
                        _nextEntry[i] = null;
                    }
                }
            }
        }
        // low is still -1 only if no slot was filled; the hasNext check rules this out as long as
        // a provider reporting more entries returns a non-null one.
        next = _nextEntry[low];
        _nextEntry[low] = null;
        if (_LOG.isDebugEnabled()) {
            _LOG.debug("returning: " + next);
        }
        return next;
    }
}
