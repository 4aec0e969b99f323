package org.mule.weave.extension.api.extension.indexer;

import java.util.Map;
import org.mule.weave.extension.api.extension.WeaveProjectExtension;
import org.mule.weave.v2.api.tooling.ast.DWAstNode;

/**
 * Indexes the project's and its libraries' scripts into its own partition: the entries of each file.
 */
public interface IndexerExtension<K, V> extends WeaveProjectExtension {

    IndexerID<K, V> id();

    Map<K, V> index(String url, DWAstNode node);
}
