package com.elmerel.entities;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external DTD and entity reference to an empty input source, so a document that
 * declares an external DTD parses offline and nothing is fetched from the network.
 */
public class BritannicaEntityResolver implements EntityResolver
{
    public InputSource resolveEntity(String publicId, String systemId)
    { return new InputSource(new StringReader("")); }
}
