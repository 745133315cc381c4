/*
 * Drives one indexing pass. It opens the provider and then the index, pulls entries while the
 * provider reports more, hands each one to the index, and finally closes both. Both collaborators
 * are set through the bean setters before index runs, and run only calls index. An error on a
 * single entry is logged and the loop goes on. An open failure skips the loop but still reaches
 * the closing steps.
 */
package com.elmerel.index.lucene.core;

import org.apache.log4j.Category;

/**
 * Implementation of an indexer using implementations supplied by user.
 */
public class CoreIndexer implements Indexer
{
    public void run() { index(); }
    
    public void index()
    {
        try
        {
            // The provider opens first. If that fails, the index is never opened, but the finally
            // block still calls close on both.
            _provider.open();
            _index.open();

            IndexEntry entry = null;
            int docCount = 0;
            long startTime = System.currentTimeMillis();
            while(_provider.hasNext())
            {
                try
                {
                    // If next throws, entry keeps its previous value, which is why the error
                    // message labels it the prior entry.
                    entry = _provider.next();
                    
                    // add the index entry to the specified index
                    if (_log.isDebugEnabled()) { _log.debug("indexing entry: " + entry); }
                    _index.addIndexEntry(entry);
                    // Counts only entries whose addIndexEntry returned without throwing.
                    docCount++;

                    if (_log.isInfoEnabled() && (docCount % INFO_FREQ) == 0)
                    {
                        long duration = System.currentTimeMillis() - startTime;
                        // For example, at docCount 200 after 4000 ms the rate is 1000*200/4000 =
                        // 50 docs/second; this runs when docCount reaches 100, 200, 300 and so on.
                        float rate = (float)(1000 * docCount)/ duration;
                        _log.info(docCount + " docs in " + duration + "(" + rate + " docs/second)");
                    }
                }
                catch (ProviderException proX) {
                    _log.error("error retrieving next index entry; prior entry: " + entry , proX);
                }
                catch (IndexingException indexX) {
                    _log.error("error adding current entry to index: " + entry, indexX);
                }
            }
            
            if (_log.isInfoEnabled()) { _log.info(docCount + " documents added to index: " + _index); }
        }
        catch (ProviderException proX) { _log.error("error opening provider: " + _provider, proX); }
        catch (IndexingException indexX) { _log.error("error opening index: " + _index, indexX); }
        finally
        {
            if (_provider != null)
            {
                if (_log.isDebugEnabled()) { _log.debug("closing provider: " + _provider); }
                // A failed provider close is only logged as a warning, so the index below is still
                // closed.
                try { _provider.close(); } catch (ProviderException proX) { _log.warn(proX); }
            }
            if (_index != null)
            {
                if (_log.isDebugEnabled()) { _log.debug("closing index: " + _index); }
                try { _index.close(); } catch (IndexingException indexX) { _log.warn(indexX); }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // BEAN PROPERTIES
    /////////////////////////////////////////////////////////////////////////////
    public void setIndexEntryProvider(IndexEntryProvider provider) { _provider = provider; }
    public void setIndex(Index index) { _index = index; }
    public IndexEntryProvider getIndexEntryProvider() { return _provider; }
    public Index getIndex() { return _index; }

    /////////////////////////////////////////////////////////////////////////////
    // PRIVATE DATA
    /////////////////////////////////////////////////////////////////////////////
    private Index _index = null;
    private IndexEntryProvider _provider = null;
    private static final int INFO_FREQ = 100; // logs progress every INFO_FREQ documents

    private final static Category _log = Category.getInstance(CoreIndexer.class.getName());
}
