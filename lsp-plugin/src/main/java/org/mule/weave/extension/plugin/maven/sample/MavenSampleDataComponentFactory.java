/*
 * Gives projects that claim Maven sample data a DefaultSampleDataComponent rooted at
 * src/test/resources. A script's samples therefore live at home/src/test/resources/scriptName.
 */
package org.mule.weave.extension.plugin.maven.sample;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.common.DefaultSampleDataComponent;
import org.mule.weave.lsp.project.components.SampleDataComponent;

/**
 * A Maven project keeps its scripts' sample data under `src/test/resources`.
 */
@Singleton
public class MavenSampleDataComponentFactory implements ComponentFactory<SampleDataComponent> {

    @Override
    public Class<? super SampleDataComponent> associatedType() {
        // Registered under the SampleDataComponent interface, whereas the default factory reports
        // the concrete class.
        return SampleDataComponent.class;
    }

    @Override
    public boolean applies(Project project) {
        // Applies through the SAMPLE_DATA feature that the Maven descriptor declares.
        return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.SAMPLE_DATA), project);
    }

    @Override
    public SampleDataComponent create(Project project) {
        // The forward slashes form part of the child path handed to java.io.File, which on Windows
        // also accepts them as separators.
        return new DefaultSampleDataComponent("src/test/resources");
    }
}
