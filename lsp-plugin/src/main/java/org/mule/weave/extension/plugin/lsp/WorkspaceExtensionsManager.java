/*
 * Assembles the workspace commands. The run-preview and create-input-sample commands come from
 * their factories, followed by any other commands bound into the optional set.
 */
package org.mule.weave.extension.plugin.lsp;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.mule.weave.extension.api.extension.command.WeaveCommand;
import org.mule.weave.extension.api.extension.command.WeaveCreateInputSampleCommandFactory;
import org.mule.weave.extension.api.extension.command.WeaveRunPreviewCommandFactory;

/**
 * The commands that the plug-in and other plug-ins add to the workspace.
 */
@Singleton
public class WorkspaceExtensionsManager {

    @Inject
    private WeaveRunPreviewCommandFactory runPreviewCommandFactory;
    @Inject
    private WeaveCreateInputSampleCommandFactory createInputSampleCommandFactory;
    /**
     * Stays empty when no other commands are bound.
     */
    @Inject(optional = true)
    private Set<WeaveCommand> commands = new HashSet<>();

    public List<WeaveCommand> customCommands() {
        // The two factory-built commands come first. Each call asks the factories for new command
        // objects.
        List<WeaveCommand> result = new ArrayList<>(List.of(runPreviewCommandFactory.create(), createInputSampleCommandFactory.create()));
        // Adds bound commands without checking them against the two built-in command ids.
        result.addAll(commands);
        return result;
    }
}
