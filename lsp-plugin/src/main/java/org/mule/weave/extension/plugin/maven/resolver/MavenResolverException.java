package org.mule.weave.extension.plugin.maven.resolver;

/**
 * A failure while reading a Maven model or resolving its dependencies.
 */
public class MavenResolverException extends RuntimeException {

    public MavenResolverException(Throwable cause) {
        super(cause);
    }

    public MavenResolverException(String message, Throwable cause) {
        super(message, cause);
    }
}
