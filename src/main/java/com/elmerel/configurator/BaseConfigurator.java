package com.elmerel.configurator;

import com.elmerel.configurator.propertiesLoaders.BaseClasspathPropertiesLoader;

import java.util.Properties;

/**
 * Base for configurators whose settings come from a properties file. The properties are loaded
 * once, in the constructor, so subclasses may call getProperty right after super(...).
 */
public abstract class BaseConfigurator
{
    public BaseConfigurator(BaseClasspathPropertiesLoader loader) { _properties = loader.loadProperties(); }

    /**
     * Returns the value of the property, or null when the file does not hold it.
     */
    public String getProperty(String key) { return _properties.getProperty(key); }

    private Properties _properties = null;
}
