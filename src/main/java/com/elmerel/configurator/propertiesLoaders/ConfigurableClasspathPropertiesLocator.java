package com.elmerel.configurator.propertiesLoaders;

/**
 * Finds a properties file location: the system property named by the custom location key when it
 * is set, else the default location.
 */
public class ConfigurableClasspathPropertiesLocator
{
    public ConfigurableClasspathPropertiesLocator(String defaultLocation, String customLocationKey)
    {
        _defaultLocation = defaultLocation;
        _customLocationKey = customLocationKey;
    }

    public String findPropertiesLocation() { return System.getProperty(_customLocationKey, _defaultLocation); }

    private String _defaultLocation = null;
    private String _customLocationKey = null;
}
