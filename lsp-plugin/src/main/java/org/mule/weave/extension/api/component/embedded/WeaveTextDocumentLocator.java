package org.mule.weave.extension.api.component.embedded;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Range;
import org.mule.weave.extension.api.component.WeaveComponent;

/**
 * Returns the definition of a type given its context and name
 */
public interface WeaveTextDocumentLocator extends WeaveComponent {
    /**
     * @param typeName  Type name
     * @param selection Type selection
     * @return The location of definition of (type name, selection)
     */
    Location locate(String typeName, Range selection);
}
