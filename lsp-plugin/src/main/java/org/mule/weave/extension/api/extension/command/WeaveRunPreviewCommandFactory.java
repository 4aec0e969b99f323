package org.mule.weave.extension.api.extension.command;

/**
 * Creates the command that runs a script's preview.
 */
public interface WeaveRunPreviewCommandFactory {

    WeaveCommand create();
}
