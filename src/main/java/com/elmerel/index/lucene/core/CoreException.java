package com.elmerel.index.lucene.core;

import java.lang.reflect.InvocationTargetException;

/**
 * Exception wrapping an underlying cause, built on <code>InvocationTargetException</code>.
 */
public class CoreException extends InvocationTargetException
{

    /**
     * Constructs a <code>CoreException</code> with no detail message and no cause.
     */
    public CoreException() { ; }

    /**
     * Constructs a <code>CoreException</code> with the given detail message.
     * @param message Detail message.
     */
	public CoreException(String message) { this(message, new Throwable()); }

	/**
	 * Constructs a <code>CoreException</code> with the given cause.
	 * @param cause Cause.
	 */
	public CoreException(Throwable cause) { super(cause); }

	/**
	 * Constructs a <code>CoreException</code> with the given cause and detail message.
	 * @param message Detail message.
	 * @param cause Cause.
	 */
	public CoreException(String message, Throwable cause) { super(cause, message); }
}
