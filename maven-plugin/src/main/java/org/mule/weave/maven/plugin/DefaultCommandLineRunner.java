/*
 * Runs a Commandline through plexus CommandLineUtils and returns the exit code it reports.
 */
package org.mule.weave.maven.plugin;

import org.codehaus.plexus.util.cli.CommandLineException;
import org.codehaus.plexus.util.cli.CommandLineUtils;
import org.codehaus.plexus.util.cli.Commandline;
import org.codehaus.plexus.util.cli.StreamConsumer;

public class DefaultCommandLineRunner implements CommandLineRunner {

    @Override
    public int executeCommandLine(Commandline cl) throws CommandLineException {
        // One consumer serves both output and error streams, so every process line, including
        // errors, goes to standard output.
        final StreamConsumer streamConsumer = System.out::println;
        return CommandLineUtils.executeCommandLine(cl, streamConsumer, streamConsumer);
    }
}
