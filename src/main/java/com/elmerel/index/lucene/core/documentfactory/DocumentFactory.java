package com.elmerel.index.lucene.core.documentfactory;

import com.elmerel.index.lucene.core.IndexEntry;

import org.apache.lucene.document.Document;

/**
 * <p>Interface defining methods used to create documents out of IndexEntry instances.</p>
 * 
 */
public interface DocumentFactory
{

    /**
     * <p>Creates and returns a lucene Document from the IndexEntry data.</p>
     *
     * @param entry the IndexEntry to processed.
     * @return Document instance to be included in the Lucene index.
     * @throws DocumentException on error creating lucene Document.
     */
    Document getDocument(IndexEntry entry) 
        throws DocumentException;
}
