/*
 * Builds project nature identifiers from short names.
 */
package org.mule.weave.extension.api.project;

/**
 * Names of project natures.
 */
public class Nature {

    public static final String DW_NATURE_PROJECT = nature("DW");

    /**
     * Lower-cases the name and adds a prefix, so "DW" becomes "dataweave.dw".
     */
    public static String nature(String name) {
        return "dataweave." + name.toLowerCase();
    }
}
