// Stand-in for the pom parser's model (org.mule.maven.pom.parser.api.model): the scope of a dependency. A Java enum,
// since its callers are Java and read the constants as static fields.
package org.mule.maven.pom.parser.api.model;

public enum BundleScope {
  COMPILE, PROVIDED, RUNTIME, TEST, SYSTEM, IMPORT
}
