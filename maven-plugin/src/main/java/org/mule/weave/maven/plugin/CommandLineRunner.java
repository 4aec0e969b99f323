/*
 * Defines one operation that runs a plexus Commandline and returns its integer result, so callers
 * can swap in other runners.
 */
package org.mule.weave.maven.plugin;

import org.codehaus.plexus.util.cli.CommandLineException;
import org.codehaus.plexus.util.cli.Commandline;

public interface CommandLineRunner {

    int executeCommandLine(Commandline cl) throws CommandLineException;
}
