package org.mule.weave.maven.plugin;

/**
 * Configuration of the package goal: the classifier that ends the library's file name.
 */
public class WeavePackagerMojoConfig {

    private String classifier = "dw-library";

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }
}
