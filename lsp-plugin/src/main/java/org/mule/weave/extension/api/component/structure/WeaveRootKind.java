/*
 * Tells main roots from test roots; builder roots default to MAIN.
 */
package org.mule.weave.extension.api.component.structure;

public enum WeaveRootKind {
    MAIN,
    TEST
}
