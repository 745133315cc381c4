package com.elmerel.index.lucene.core;

/**
 * Thrown when an index entry provider fails to open, close or produce an entry.
 * @see IndexEntryProvider
 */
public class ProviderException extends CoreException
{
	/**
	 * Constructs a <code>ProviderException</code> with the given detail message.
	 * @param message Detail message.
	 */
	public ProviderException(String message) { super(message); }

	/**
	 * Constructs a <code>ProviderException</code> with the given detail message and cause.
	 * @param message Detail message.
	 * @param cause Cause.
	 */
	public ProviderException(String message, Throwable cause) { super(message, cause); }
}
