/*
 * Names two validation phases, PARSING and FULL, with no behavior attached here.
 */
package org.mule.weave.maven.plugin;

public enum ValidationPhase {
    PARSING, FULL
}
