/*
 * Tells class output dirs from test class dirs; builder targets default to CLASS.
 */
package org.mule.weave.extension.api.component.structure;

public enum WeaveTargetKind {
    CLASS,
    TEST_CLASS
}
