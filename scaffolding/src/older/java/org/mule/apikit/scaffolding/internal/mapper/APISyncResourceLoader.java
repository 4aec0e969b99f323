/*
 * Resolves resource references for AMF parsing by reading them out of zip archives in the local
 * Maven repository. Each requested path first becomes a "resource::" coordinate: coordinates pass
 * through, exchange_modules paths are rewritten to a raml-fragment zip coordinate, and anything
 * else is appended to the prefix taken from the main file. That coordinate is mapped to a jar:file
 * URL inside the archive and read as a string. Failures complete the returned future exceptionally
 * instead of throwing.
 */
package org.mule.apikit.scaffolding.internal.mapper;

import amf.core.client.common.remote.Content;
import amf.core.client.platform.resource.ResourceLoader;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class APISyncResourceLoader implements ResourceLoader {

    private String rootResource;
    private static final String EXCHANGE_MODULES = "exchange_modules";
    private static final Pattern EXCHANGE_PATTERN = Pattern.compile(EXCHANGE_MODULES + "/([^/]+)/([^/]+)/([^/]+)/(.*)");
    private static final String RESOURCE_FORMAT = "resource::%s:%s:%s:%s:%s:%s";
    private static final String RAML_FRAGMENT_CLASSIFIER = "raml-fragment";
    private static final String EXCHANGE_TYPE = "zip";
    private static final String protocol = "jar:file:";
    /**
     * Backslashes in the home directory become forward slashes so the path is usable inside a URL;
     * the repository location is always ~/.m2/repository.
     */
    private static final String localRepository =
            System.getProperty("user.home").replaceAll("\\\\", "/") + "/.m2/repository";
    private static final String API_SYNC_PROTOCOL = "resource::";


    /**
     * Keeps everything up to and including the last colon, e.g.
     * "resource::g:a:1.0:raml:zip:api.raml" gives "resource::g:a:1.0:raml:zip:", so relative
     * references resolve inside the same archive.
     */
    APISyncResourceLoader(String mainFile) {
        rootResource = mainFile.substring(0, mainFile.lastIndexOf(":") + 1);
    }

    @Override
    public CompletableFuture<Content> fetch(String resource) {
        CompletableFuture<Content> result = new CompletableFuture<>();
        try {
            if (resource == null) {
                result.completeExceptionally(
                        new RuntimeException(
                                "Cannot resolve resource null"));
                return result;
            }

            URI resourceURI = apiSyncToURI(toApiSyncResource(resource));
            URLConnection connection = resourceURI.toURL().openConnection();
            // Disabling caches makes each fetch open the archive afresh rather than reuse a cached
            // connection.
            connection.setUseCaches(false);
            try (InputStream input = connection.getInputStream()) {
                // The text is decoded with the platform default charset, and the Content records
                // the requested resource string, not the resolved URL.
                result.complete(new Content(IOUtils.toString(input), resource));
            }

        } catch (Exception e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    private String toApiSyncResource(String resource) {
        if (isAPISync(resource)) {
            return resource;
        } else if (isExchangeModules(resource)) {
            return exchangeModuleToAPISync(resource);
        } else {
            return rootResource + resource;
        }
    }

    private boolean isExchangeModules(String path) {
        // Uses find rather than matches, so the pattern may appear anywhere in the path.
        return EXCHANGE_PATTERN.matcher(path).find();
    }

    private boolean isAPISync(String path) {
        return path.startsWith(API_SYNC_PROTOCOL);
    }

    private String exchangeModuleToAPISync(String resource) {
        // Cutting at the last occurrence resolves nested modules to the innermost one. Example:
        // "x/exchange_modules/org.example/lib/1.0.0/types/t.raml" becomes
        // "resource::org.example:lib:1.0.0:raml-fragment:zip:types/t.raml".
        String resourceToFetch = resource.substring(resource.lastIndexOf(EXCHANGE_MODULES));
        Matcher exchangeMatcher = EXCHANGE_PATTERN.matcher(resourceToFetch);
        if (!exchangeMatcher.find()) {
            return resource;
        }
        String groupId = exchangeMatcher.group(1);
        String artifactId = exchangeMatcher.group(2);
        String version = exchangeMatcher.group(3);
        String filePath = exchangeMatcher.group(4);
        return String.format(RESOURCE_FORMAT, groupId, artifactId, version, RAML_FRAGMENT_CLASSIFIER, EXCHANGE_TYPE, filePath);
    }

    private URI apiSyncToURI(String apiSync) throws URISyntaxException {
        // Fields are group, artifact, version, classifier, type and file; the type field is not
        // read and the extension is always .zip. Example: the coordinate above maps to
        // "jar:file:<repo>/org/example/lib/1.0.0/lib-1.0.0-raml-fragment.zip!/types/t.raml".
        String[] parts = apiSync.substring(API_SYNC_PROTOCOL.length()).split(":");
        String groupId = parts[0].replaceAll("\\.", "/");
        String artifact = parts[1];
        String version = parts[2];
        String classifier = parts[3];
        String file = parts[5];
        return new URI(String.format("%s%s/%s/%s/%s/%s-%s-%s.zip!/%s", protocol,
                                     localRepository, groupId, artifact, version,
                                     artifact, version, classifier, file));
    }
}
