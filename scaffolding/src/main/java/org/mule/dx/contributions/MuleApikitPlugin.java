/*
 * PF4J entry point for the plugin. The framework constructs it with its wrapper and calls start
 * and stop, which only write debug log lines and keep no state.
 */
package org.mule.dx.contributions;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleApikitPlugin extends Plugin {

    private static final Logger logger = LoggerFactory.getLogger(MuleApikitPlugin.class);

    public MuleApikitPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public void start() {
        logger.debug("MuleApikitPlugin started");
    }

    @Override
    public void stop() {
        logger.debug("MuleApikitPlugin stopped");
    }
}
