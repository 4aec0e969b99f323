package org.mule.weave.lsp.actions

import org.mule.weave.lsp.services.DataWeaveToolingService
import org.mule.weave.lsp.services.ToolingService

/**
  * The code actions of the project's documents (none are offered yet: the server doesn't announce them).
  */
class CodeActionsManagerService(toolingService: DataWeaveToolingService) extends ToolingService
