package com.elmerel.index.lucene.core.documentfactory;

import com.elmerel.index.lucene.core.CoreException;

/**
 * <p>Thrown when a document cannot be built from an index entry.</p>
 * @see DocumentFactory
 */
public class DocumentException extends CoreException
{
    /**
     * Constructs a <code>DocumentException</code> with the given detail message.
     * @param message Detail message.
     */
    public DocumentException(String message) { super(message); }
}
