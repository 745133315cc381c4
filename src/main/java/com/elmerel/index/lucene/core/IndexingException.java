package com.elmerel.index.lucene.core;

/**
 * Thrown when an index fails to open, close or take an entry.
 * @see Index
 */
public class IndexingException extends CoreException
{
	/**
	 * Constructs an <code>IndexingException</code> with the given detail message and cause.
	 * @param message Detail message.
	 * @param cause Cause.
	 */
	public IndexingException(String message, Throwable cause) { super(message, cause); }
}
