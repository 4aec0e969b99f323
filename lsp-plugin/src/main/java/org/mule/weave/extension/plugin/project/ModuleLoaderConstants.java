package org.mule.weave.extension.plugin.project;

/**
 * The module loaders whose modules only the agent can load, and the extensions of their files.
 */
public class ModuleLoaderConstants {
    public static final String JAVA = "java";
    public static final String JSONSCHEMA = "jsonschema";
    public static final String XMLSCHEMA = "xmlschema";
    public static final String JSON_EXTENSION = "json";
    public static final String XSD_EXTENSION = "xsd";
}
