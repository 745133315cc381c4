/*
 * Abstract Comparator base that orders or matches IndexEntry objects by an ordered list of key
 * names, comparing the values with IntAsStringComparator. Its own compare returns 0 for every
 * pair, so subclasses that need an ordering override it, using the protected helpers compareKeys
 * and keysEqual. Both helpers walk the keys in list order, stop at the first deciding key, and
 * throw ProviderException when an entry lacks a key.
 */
package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.ProviderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class IndexEntryKeyComparator implements Comparator
{
    private List _keyNames   = null;
    private Comparator _comparator = null;

    public IndexEntryKeyComparator(List keyNames)
    {
        setKeyNames(keyNames);
        // No setter exists for this comparator, so values must be Strings that Integer.parseInt
        // accepts. A NumberFormatException is an IllegalArgumentException, so compareKeys rewraps
        // it; a non-String value's ClassCastException passes through.
        _comparator = new IntAsStringComparator();
    }

    public void setKeyNames(List keyNames)
    {
        _keyNames = new ArrayList(keyNames);
    }

    public List getKeyNames()
    {
        return Collections.unmodifiableList(_keyNames);
    }

    /**
     * An instance that does not override this treats all entries as equal.
     */
    public int compare(Object o1, Object o2)
    {
        // noop implementation .. this is abstract.
        return 0;
    }

    protected int compareKeys(IndexEntry entry1, IndexEntry entry2)
        throws ProviderException
    {
        int result = 0;
        Iterator keyNames = _keyNames.iterator();
        while (keyNames.hasNext() && result == 0) {
            String keyName =  (String)keyNames.next();
            if (!entry1.contains(keyName)) {
                throw new ProviderException("missing key (" + keyName + "): " + entry1);
            } else if (!entry2.contains(keyName)) {
                throw new ProviderException("missing key (" + keyName + "): " + entry2);
            }
            try {
                result = _comparator.compare(entry1.getData(keyName), entry2.getData(keyName));
            } catch (IllegalArgumentException illX) {
                throw new ProviderException("invalid key (" + keyName + ") in one of the following entries: " + 
                                            entry1 + " or " + entry2, illX);
            }
        }
        return result;
    }

    protected boolean keysEqual(IndexEntry entry1, IndexEntry entry2)
        throws ProviderException
    {
        boolean equals = true;
        Iterator keyNames = _keyNames.iterator();
        while (keyNames.hasNext() && equals) {
            String keyName =  (String)keyNames.next();
            if (!entry1.contains(keyName)) {
                throw new ProviderException("missing key (" + keyName + "): " + entry1);
            } else if (!entry2.contains(keyName)) {
                throw new ProviderException("missing key (" + keyName + "): " + entry2);
            }
            // Uses equals rather than the numeric comparison, so "7" and "07" differ here while
            // compareKeys ranks them 0.
            equals = entry1.getData(keyName).equals(entry2.getData(keyName));
        }
        return equals;
    }
}
