// Stand-in for the API tools' runtime edition (org.mule.tools.apikit.model). A Java enum: its callers are Java and
// read the constant as a static field.
package org.mule.tools.apikit.model;

public enum RuntimeEdition {
  EE
}
