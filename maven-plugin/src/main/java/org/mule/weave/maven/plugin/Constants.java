package org.mule.weave.maven.plugin;

/**
 * Shared string keys for skip switches; holds constants only and cannot be instantiated.
 */
public class Constants {

    public static final String SKIP_DEPLOY_DOCS = "skipDeployDocs";
    public static final String SKIP_TESTS = "skipTests";

    private Constants() {
        // hides constructor for utility clazz
    }
}
