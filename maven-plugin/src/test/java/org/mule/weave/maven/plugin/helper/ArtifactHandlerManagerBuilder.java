/*
 * Builds ArtifactHandlerManager instances backed by one shared map. Every manager from build reads
 * and writes the builder's map, so a handler added through addHandlers or a later
 * withJarArtifactHandler call is seen by all of them.
 */
package org.mule.weave.maven.plugin.helper;

import java.util.HashMap;
import java.util.Map;

import org.apache.maven.artifact.handler.ArtifactHandler;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager;

/**
 * An ArtifactHandlerManager that knows only the handlers it is given.
 */
public class ArtifactHandlerManagerBuilder {

    private final Map<String, ArtifactHandler> handlers = new HashMap<>();

    public ArtifactHandlerManagerBuilder withJarArtifactHandler() {
        handlers.put("jar", new DefaultArtifactHandler("jar"));
        return this;
    }

    public ArtifactHandlerManager build() {
        return new ArtifactHandlerManager() {
            @Override
            public ArtifactHandler getArtifactHandler(String type) {
                // Returns null for any type never registered.
                return handlers.get(type);
            }

            @Override
            public void addHandlers(Map<String, ArtifactHandler> added) {
                handlers.putAll(added);
            }
        };
    }
}
