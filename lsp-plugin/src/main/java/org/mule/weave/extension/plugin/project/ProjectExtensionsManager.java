/*
 * Holds the Guice-injected extensions of five kinds (code actions, validators, annotation
 * processors, indexers and agents) and hands a caller only those that accept a given Project. Each
 * public method selects one set and passes it to a shared filter that asks every extension's
 * accept.
 */
package org.mule.weave.extension.plugin.project;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.extension.WeaveProjectExtension;
import org.mule.weave.extension.api.extension.action.WeaveCodeActionProviderExtension;
import org.mule.weave.extension.api.extension.agent.WeaveAgentProjectExtension;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorExtension;
import org.mule.weave.extension.api.extension.indexer.IndexerExtension;
import org.mule.weave.extension.api.extension.validation.WeaveValidatorProviderExtension;

@Singleton
public class ProjectExtensionsManager {

    /**
     * Optional injection leaves the empty default in place when no extension of this type is
     * bound, so lookups return an empty list instead of failing.
     */
    @Inject(optional = true)
    private Set<WeaveCodeActionProviderExtension> actions = new HashSet<>();

    @Inject(optional = true)
    private Set<WeaveValidatorProviderExtension> validators = new HashSet<>();

    @Inject(optional = true)
    private Set<WeaveAnnotationProcessorExtension> annotations = new HashSet<>();

    @Inject(optional = true)
    private Set<IndexerExtension<?, ?>> indexerExtensions = new HashSet<>();

    @Inject(optional = true)
    private Set<WeaveAgentProjectExtension> agentExtensions = new HashSet<>();

    public List<IndexerExtension<?, ?>> indexersFor(Project project) {
        return getWeaveExtensions(indexerExtensions, project);
    }

    public List<WeaveCodeActionProviderExtension> actionsFor(Project project) {
        return getWeaveExtensions(actions, project);
    }

    public List<WeaveValidatorProviderExtension> validatorsFor(Project project) {
        return getWeaveExtensions(validators, project);
    }

    public List<WeaveAnnotationProcessorExtension> annotationsFor(Project project) {
        return getWeaveExtensions(annotations, project);
    }

    public List<WeaveAgentProjectExtension> agentExtensionsFor(Project project) {
        return getWeaveExtensions(agentExtensions, project);
    }

    /**
     * Returns an unmodifiable list from Stream.toList, ordered by the set's iteration order;
     * accept is called again on every lookup, so results are not cached per project.
     */
    private <W extends WeaveProjectExtension> List<W> getWeaveExtensions(Set<W> weaveExtensions, Project project) {
        return weaveExtensions.stream()
                .filter((extension) -> extension.accept(project))
                .toList();
    }
}
