package org.mule.dx.contributions.utils;

import amf.core.client.common.remote.Content;
import amf.core.client.platform.resource.ResourceLoader;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.mule.apikit.scaffolding.internal.mapper.APISyncResourceLoader;

/**
 * The loader of an API's files: archives of the local Maven repository for {@code resource::} URIs, else the URI
 * itself. Creating one never fails; a bad URI fails when fetched.
 */
public final class ResourceLoaderFactory {

    private ResourceLoaderFactory() {
    }

    public static ResourceLoader getResourceLoader(String apiUri) {
        if (apiUri.startsWith("resource::")) {
            return new APISyncResourceLoader(apiUri);
        }
        return resource -> {
            CompletableFuture<Content> result = new CompletableFuture<>();
            try {
                result.complete(new Content(IOUtils.toString(URI.create(resource).toURL(), StandardCharsets.UTF_8), resource));
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
            return result;
        };
    }
}
