package org.mule.weave.extension.api.extension.command;

/**
 * Creates the command that writes a sample input of a script.
 */
public interface WeaveCreateInputSampleCommandFactory {

    WeaveCommand create();
}
