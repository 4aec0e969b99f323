/*
 * Fluent configuration contract for a language server: identity, support for commands, code lenses
 * and code actions, and a file scheme are set through chained calls, then build yields the
 * LanguageServer.
 */
package org.mule.weave.extension.api;

import org.eclipse.lsp4j.services.LanguageServer;

public interface WeaveLanguageServerBuilder {

    WeaveLanguageServerBuilder withId(String id);

    WeaveLanguageServerBuilder supportsCommands(Boolean commands);

    WeaveLanguageServerBuilder supportsCodeLenses(Boolean codeLenses);

    WeaveLanguageServerBuilder supportsCodeActions(Boolean codeActions);

    WeaveLanguageServerBuilder fileScheme(String fileScheme);

    LanguageServer build();
}
