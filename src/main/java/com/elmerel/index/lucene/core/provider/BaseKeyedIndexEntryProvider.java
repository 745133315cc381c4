/*
 * Gives subclasses an ordered list of key names and a comparator for comparing IndexEntry objects
 * or testing them for equality, key by key. Both compareKeys and keysEqual walk the key names in
 * list order and stop at the first key that settles the result. Either one throws
 * ProviderException when an entry lacks a key. The default comparator reads key values as decimal
 * ints, and compareKeys turns its IllegalArgumentException into a ProviderException. The key list
 * is copied when set and returned read-only.
 */
package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.IndexEntryProvider;
import com.elmerel.index.lucene.core.ProviderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class BaseKeyedIndexEntryProvider implements IndexEntryProvider
{
    private List       _keyNames = null;
    private Comparator _comp     = null;

    public BaseKeyedIndexEntryProvider()
    {
        // With no key names, compareKeys returns 0 and keysEqual returns true for every pair of
        // entries.
        this(Collections.EMPTY_LIST, new NumericalKeyComparator());
    }

    public BaseKeyedIndexEntryProvider(List keyNames)
    {
        this(keyNames, new NumericalKeyComparator());
    }

    public BaseKeyedIndexEntryProvider(List keyNames, Comparator comparator)
    {
        setKeyNames(keyNames);
        setComparator(comparator);
    }

    public void setKeyNames(List keyNames)
    {
        // Copying means later changes to the caller's list do not alter comparisons; a null list
        // throws NullPointerException here.
        _keyNames = new ArrayList(keyNames);
    }

    public List getKeyNames()
    {
        return Collections.unmodifiableList(_keyNames);
    }

    public void setComparator(Comparator c)
    {
        // A null comparator is accepted here; compareKeys then throws NullPointerException at its
        // first key.
        _comp = c;
    }

    public Comparator getComparator()
    {
        return _comp;
    }

    /**
     * <p>Returns the result of calling <code>getComparator().compare()</code> with the keys 
     * retrieved from each entry.</p>
     *
     * @param entry1 lhs to be compared.
     * @param entry2 rhs to be compared.
     * @return 0 if entry1 = entry2, a negative integer if entry1 < entry2, a positive integer
     * otherwise.
     * @throws ProviderException when an entry does not contain the key or the key value is invalid.
     */
    protected int compareKeys(IndexEntry entry1, IndexEntry entry2)
        throws ProviderException
    {
        int result = 0;
        Iterator keyNames = _keyNames.iterator();
        // Keys act as a sort order in which the first key with differing values decides. For keys
        // [a, b] where a is equal and b is "3" against "10", the result is -1, taken from b.
        while (keyNames.hasNext() && result == 0) {
            String keyName =  (String)keyNames.next();
            if (!entry1.contains(keyName)) {
                throw new ProviderException("missing key (" + keyName + "): " + entry1);
            } else if (!entry2.contains(keyName)) {
                throw new ProviderException("missing key (" + keyName + "): " + entry2);
            }
            try {
                // Only IllegalArgumentException is wrapped; any other runtime exception from the
                // comparator passes through unchanged.
                result = getComparator().compare(entry1.getData(keyName), entry2.getData(keyName));
            } catch (IllegalArgumentException illX) {
                throw new ProviderException("invalid key (" + keyName + ") in one of the following entries: " + 
                                            entry1 + " or " + entry2, illX);
            }
        }
        return result;
    }

    /**
     * <p>Returns <code>true</code> if both entries hold equal values for every key name.</p>
     *
     * @throws ProviderException when an entry does not contain the key.
     */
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
            // Values are compared with equals, not with the comparator, so "07" and "7" differ
            // here even though the numeric comparator ranks them 0.
            equals = entry1.getData(keyName).equals(entry2.getData(keyName));
        }
        return equals;
    }

    /**
     * Treats both keys as Strings holding decimal ints and turns a cast or parse failure into
     * IllegalArgumentException, which compareKeys rewraps as ProviderException.
     */
    public static class NumericalKeyComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            int result = 0;
            try {
                int key1 = Integer.parseInt((String)o1);
                int key2 = Integer.parseInt((String)o2);
                // Relational operators are used instead of subtraction, so Integer.MIN_VALUE
                // against 1 still yields -1 without overflow.
                result = (key1 < key2) ? -1 : ((key1 == key2) ? 0 : 1);
            } catch (ClassCastException classX) {
                throw new IllegalArgumentException("key is not a java.lang.String");
            } catch (NullPointerException nullX) {
                throw new IllegalArgumentException("key is null");
            } catch (NumberFormatException numX) {
                throw new IllegalArgumentException("key cannot be parsed as an integer");
            }
            return result;
        }
    }
}
