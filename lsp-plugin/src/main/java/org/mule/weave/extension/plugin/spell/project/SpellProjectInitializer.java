package org.mule.weave.extension.plugin.spell.project;

import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.plugin.project.MarkerFileProjectInitializer;

/**
 * A folder with a `spell.yaml` is a Spell project.
 */
public class SpellProjectInitializer extends MarkerFileProjectInitializer {

    public static final String SPELL_NATURE = Nature.nature("SPELL");

    public SpellProjectInitializer() {
        super("spell.yaml", SPELL_NATURE, "spell");
    }
}
