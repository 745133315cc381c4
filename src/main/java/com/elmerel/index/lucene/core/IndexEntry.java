package com.elmerel.index.lucene.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Index entry container. An index entry contains data from one or more data sources,
 * all of which are read in as strings.
 * @see CoreIndexer
 */
public class IndexEntry
{
    /////////////////////////////////////////////////////////////////////////
    // PUBLIC CONSTANTS
    /////////////////////////////////////////////////////////////////////////
    public static final String WHITESPACE = " ";

    /////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////////////////////////////////////////
    public IndexEntry() { _datasources = new HashMap(); }

    /////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    /////////////////////////////////////////////////////////////////////////
    /**
     * Adds a data source to the entry with the specified name; data for a name
     * already present is appended after a space.
     * @param name Name to associate with the given data source.
     * @param data Data as a String
     */
    public void addDataSource(String name, String data) {

        // A repeated name appends: adding "a" then "b" under title stores "a b".
        if(!contains(name))
            _datasources.put(name, data);
        else 
        {
            StringBuffer sbuf = new StringBuffer(getData(name));
            sbuf.append(WHITESPACE);
            sbuf.append(data);
            _datasources.put(name, sbuf.toString());
        }
    }

    /**
     * Adds a data source to the entry with the specified name after reading its
     * contents from the given reader.
     * @param name Name to associate with the given data source.
     * @param data Data as a java.io.Reader
     * @see #bufferReader(java.io.Reader)
     */
    public void addDataSource(String name, Reader data) throws IOException
    { addDataSource(name, bufferReader(data)); }

    /**
     * Retrieves the data from a datasource.
     * @param name Name of the datasource.
     * @return Data from the datasource.
     */
    public String getData(String name) { return (String) _datasources.get(name); }
    
    /**
     * Returns the entry set of the backing map, a live view, so removals through it change this
     * entry.
     */
    public Set getDataSources() { return _datasources.entrySet(); }

    /**
     * Returns true if this entry contains a datasource with the given name.
     * @param name Name of a datasource.
     * @return True if this contains a datasource with the given name; false otherwise.
     */
	public boolean contains(String name) { return _datasources.containsKey(name); }

	/**
	 * Output looks like "<IndexEntry class name: ;title=a;body=b>"; pairs follow HashMap order,
	 * not insertion order.
	 */
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();
        sbuf.append("<");
        sbuf.append(IndexEntry.class.getName());
		sbuf.append(": ");

        Map.Entry datasource = null;
        for (Iterator datasources = getDataSources().iterator(); datasources.hasNext();)
		{
		    datasource = (Map.Entry)datasources.next();
		    sbuf.append(";");
            sbuf.append(datasource.getKey());
			sbuf.append("=");
            sbuf.append(datasource.getValue());
		}
		sbuf.append(">");

		return sbuf.toString();
	}

    /////////////////////////////////////////////////////////////////////////
    // MERGING METHODS
    /////////////////////////////////////////////////////////////////////////
    /**
     * Merges this index entry with another index entry; ignores occurrences of
     * key names present in the provided list of ignore names.
     * @param ignore List of names whose entries should not be merged; if a name is provided,
     * then any entries from another index entry with that name will not be merged
     * into this index entry.
     * @param index Other index entry to merge into this index entry.
     */
	public void merge(IndexEntry index, List ignore)
	{
		// ignore must not be null whenever debug logging is on or the other entry has data
		// sources.
		if (_LOG.isDebugEnabled())
		{
			Iterator iter = ignore.iterator();
			StringBuffer ignored = new StringBuffer();
			while(iter.hasNext()) { ignored.append(iter.next()).append(WHITESPACE); }
			_LOG.debug("merging: <" + index + "> into <" + this + "> ignoring: <" + ignored + ">");
		}

        Map.Entry datasource = null;
        for (Iterator datasources = index.getDataSources().iterator(); datasources.hasNext();)
		{
		    datasource = (Map.Entry)datasources.next();
		    String name = (String)datasource.getKey();
			if (ignore.contains(name))
			{
				if (_LOG.isDebugEnabled()) { _LOG.debug("ignoring datasource: " + name); }
				continue;
			}

			if (_LOG.isDebugEnabled()) { _LOG.debug("merging datasource: " + name); }
			// Goes through addDataSource, so a name present in both entries ends up joined with a
			// space rather than replaced.
			this.addDataSource(name, (String)datasource.getValue());
		}

		if (_LOG.isDebugEnabled()) { _LOG.debug("merged: " + this); }
	}

    /////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    /////////////////////////////////////////////////////////////////////////
    /**
     * Reads the contents of the provided reader line by line and returns them
     * as one string, the lines joined by WHITESPACE.
     * @param reader Reader to buffer.
     * @return Contents of the reader.
     */
    protected String bufferReader(Reader reader) throws IOException
    {
        // The reader is read to its end but not closed here; the caller keeps ownership.
        BufferedReader in = new BufferedReader(reader);
        StringBuffer sbuf = new StringBuffer();

        for(String line = in.readLine(); line != null; line = in.readLine())
        {
            if (sbuf.length() > 0) { sbuf.append(WHITESPACE); }
            sbuf.append(line);
        }

        return sbuf.toString();
    }

    private Map _datasources = null;
    protected final static Category _LOG = Category.getInstance(IndexEntry.class.getName());
}
