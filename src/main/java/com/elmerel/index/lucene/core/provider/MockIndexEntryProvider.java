/*
 * In-memory provider that returns queued entries in first-in, first-out order; open and close do
 * nothing.
 */
package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.IndexEntryProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class MockIndexEntryProvider implements IndexEntryProvider
{
    protected LinkedList _linkedList = null;
    
	public MockIndexEntryProvider() {
		_linkedList = new LinkedList();
	}

	public MockIndexEntryProvider(Collection c) {
		// The first element of the collection is returned first, so it goes to the back.
		_linkedList = new LinkedList(c);
		// For example, [a, b, c] is stored as [c, b, a], and next returns a, then b, then c.
		Collections.reverse(_linkedList);
	}

    public void addIndexEntry(IndexEntry entry) {
		// Adding at the head while next takes from the tail keeps insertion order, after any
		// entries given to the constructor.
		_linkedList.addFirst(entry);
	}
	
	public void open() {
		// noop
		return;
	}
	
	public void close()
	{
		// noop
		return;
	}
	
	public boolean hasNext() {
		return _linkedList.size() > 0;
	}
	
	public IndexEntry next() {
		// On an empty list, removeLast throws NoSuchElementException.
		return (IndexEntry)_linkedList.removeLast();
	}
}
