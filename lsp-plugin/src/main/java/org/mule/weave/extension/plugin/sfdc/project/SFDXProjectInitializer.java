/*
 * Supplies MarkerFileProjectInitializer with the marker sfdx-project.json, the SFDX nature and the
 * kind name sfdx; feature factories test for the nature.
 */
package org.mule.weave.extension.plugin.sfdc.project;

import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.plugin.project.MarkerFileProjectInitializer;

/**
 * A folder with an `sfdx-project.json` is an SFDX project.
 */
public class SFDXProjectInitializer extends MarkerFileProjectInitializer {

    public static final String SFDX_NATURE = Nature.nature("SFDX");

    public SFDXProjectInitializer() {
        super("sfdx-project.json", SFDX_NATURE, "sfdx");
    }
}
