/*
 * Resource loader for the AMF parser that reads API files out of zip artifacts in the local Maven
 * repository. Each requested path is first normalised to a resource:: coordinate string.
 * Coordinates pass through unchanged, exchange_modules paths are rewritten into a raml-fragment
 * zip coordinate, and any other path is appended to the main file's coordinate prefix. The
 * coordinate is then mapped to a jar URL and read as text, and every failure is reported through
 * the returned future instead of being thrown.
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

  /**
   * Prefix that relative names are appended to, so they become the file part of the main file's
   * artifact.
   */
  private String rootResource;

  private static final String EXCHANGE_MODULES = "exchange_modules";
  /**
   * The groups capture group id, artifact id, version and the rest of the file path, and find lets
   * the match start anywhere in the path.
   */
  private static final Pattern EXCHANGE_PATTERN = Pattern.compile("exchange_modules/([^/]+)/([^/]+)/([^/]+)/(.*)");
  private static final String RESOURCE_FORMAT = "resource::%s:%s:%s:%s:%s:%s";
  private static final String RAML_FRAGMENT_CLASSIFIER = "raml-fragment";
  private static final String EXCHANGE_TYPE = "zip";

  private static final String protocol = "jar:file:";
  /**
   * Backslashes become forward slashes so that Windows home directories form a valid URL path.
   */
  private static final String localRepository =
      System.getProperty("user.home").replaceAll("\\\\", "/") + "/.m2/repository";
  private static final String API_SYNC_PROTOCOL = "resource::";

  public APISyncResourceLoader(String mainFile) {
    // For "resource::g:a:1.0:raml:zip:api.raml" this keeps "resource::g:a:1.0:raml:zip:", so a
    // later fetch of "types.raml" resolves to "resource::g:a:1.0:raml:zip:types.raml".
    rootResource = mainFile.substring(0, mainFile.lastIndexOf(":") + 1);
  }

  @Override
  public CompletableFuture<Content> fetch(String resource) {
    CompletableFuture<Content> result = new CompletableFuture<>();
    try {
      if (resource == null) {
        // A null resource fails the future instead of throwing, which keeps callers on the
        // asynchronous path.
        result.completeExceptionally(new RuntimeException("Cannot resolve resource null"));
        return result;
      }

      URI resourceURI = apiSyncToURI(toApiSyncResource(resource));
      URLConnection connection = resourceURI.toURL().openConnection();
      // Caching is turned off so the connection does not reuse a cached copy of the archive
      // between fetches.
      connection.setUseCaches(false);
      try (InputStream input = connection.getInputStream()) {
        // The text is read with the platform default charset and tagged with the resource name as
        // originally requested, not the converted coordinate.
        result.complete(new Content(IOUtils.toString(input), resource));
      }
      return result;
    } catch (Exception e) {
      result.completeExceptionally(e);
      return result;
    }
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
    return EXCHANGE_PATTERN.matcher(path).find();
  }


  private boolean isAPISync(String path) {
    return path.startsWith(API_SYNC_PROTOCOL);
  }

  private String exchangeModuleToAPISync(String resource) {
    // Cutting at the last exchange_modules segment drops any leading directories, including outer
    // exchange_modules folders.
    String resourceToFetch = resource.substring(resource.lastIndexOf(EXCHANGE_MODULES));
    Matcher exchangeMatcher = EXCHANGE_PATTERN.matcher(resourceToFetch);

    if (!exchangeMatcher.find()) {
      return resource;
    }

    final String groupId = exchangeMatcher.group(1);
    final String artifactId = exchangeMatcher.group(2);
    final String version = exchangeMatcher.group(3);
    final String filePath = exchangeMatcher.group(4);
    // For example, "x/exchange_modules/org.example/lib/1.0.0/types/a.raml" becomes
    // "resource::org.example:lib:1.0.0:raml-fragment:zip:types/a.raml".
    return String.format(RESOURCE_FORMAT, groupId, artifactId, version, RAML_FRAGMENT_CLASSIFIER, EXCHANGE_TYPE, filePath);
  }

  // Maps "resource::group:artifact:version:classifier:type:file" to a jar URL inside the local Maven repository
  private URI apiSyncToURI(String apiSync) throws URISyntaxException {
    String[] parts = apiSync.substring(API_SYNC_PROTOCOL.length()).split(":");
    // Dots in the group id become directory separators, as in the Maven repository layout.
    final String groupId = parts[0].replaceAll("\\.", "/");
    final String artifact = parts[1];
    final String version = parts[2];
    final String classifier = parts[3];

    // The file part sits at index 5, and the URL below always uses a .zip extension.
    final String file = parts[5];

    // For example, "resource::org.example:lib:1.0.0:raml-fragment:zip:types/a.raml" maps to
    // "jar:file:<repo>/org/example/lib/1.0.0/lib-1.0.0-raml-fragment.zip!/types/a.raml".
    return new URI(String.format("%s%s/%s/%s/%s/%s-%s-%s.zip!/%s",
                                 protocol, getLocalRepository(), groupId, artifact, version, artifact, version, classifier, file));
  }

  /**
   * Protected so that a subclass can point lookups at another repository root.
   */
  protected String getLocalRepository() {
    return localRepository;
  }

}
