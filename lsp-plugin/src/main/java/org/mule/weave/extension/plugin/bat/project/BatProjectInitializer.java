package org.mule.weave.extension.plugin.bat.project;

import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.plugin.project.MarkerFileProjectInitializer;

/**
 * A folder with a `bat.yaml` is a BAT project.
 */
public class BatProjectInitializer extends MarkerFileProjectInitializer {

    public static final String BAT_NATURE = Nature.nature("BAT");

    public BatProjectInitializer() {
        super("bat.yaml", BAT_NATURE, "bat");
    }
}
