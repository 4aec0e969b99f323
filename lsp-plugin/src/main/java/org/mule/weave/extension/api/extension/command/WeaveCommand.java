/*
 * A workspace command named by its id that runs with LSP execute parameters.
 */
package org.mule.weave.extension.api.extension.command;

import org.eclipse.lsp4j.ExecuteCommandParams;

/**
 * A workspace command (LSP `workspace/executeCommand`).
 */
public interface WeaveCommand {

    String commandId();

    Object execute(ExecuteCommandParams params);
}
