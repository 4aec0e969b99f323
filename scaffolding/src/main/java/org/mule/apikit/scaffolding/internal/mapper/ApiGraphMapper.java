package org.mule.apikit.scaffolding.internal.mapper;

import java.io.IOException;

/**
 * Reads an API into the graph that the templates read.
 */
public interface ApiGraphMapper {

  ApiGraphResult buildGraph(String api) throws IOException;
}
