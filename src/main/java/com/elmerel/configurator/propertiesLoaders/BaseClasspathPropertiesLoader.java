package com.elmerel.configurator.propertiesLoaders;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties file from the class path; subclasses say where it is.
 */
public abstract class BaseClasspathPropertiesLoader
{
    /**
     * Returns the class-path location of the properties file.
     */
    protected abstract String findPropertiesLocation();

    /**
     * Loads the properties of the class-path resource at findPropertiesLocation().
     * @return Properties read from the resource.
     * @throws IllegalStateException when the resource is not on the class path or cannot be read.
     */
    public Properties loadProperties()
    {
        String location = findPropertiesLocation();
        InputStream in = getClass().getClassLoader().getResourceAsStream(location);
        if (in == null) { throw new IllegalStateException("properties not found on class path: " + location); }

        Properties properties = new Properties();
        try {
            try { properties.load(in); } finally { in.close(); }
        } catch (IOException ioX) {
            throw new IllegalStateException("failed to read properties: " + location, ioX);
        }
        return properties;
    }
}
