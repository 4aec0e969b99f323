package org.mule.weave.extension.plugin.project;

/**
 * STOPPED, then INITIALIZED (initialize), then STARTED (initialized), then STOPPED again (shutdown).
 */
public enum ProjectLifeCycleState {
    STOPPED,
    INITIALIZED,
    STARTED;

    public boolean canBeInitialize() {
        return this == STOPPED;
    }

    public boolean canBeInitialized() {
        return this == INITIALIZED;
    }

    public boolean canBeStopped() {
        return this == STARTED;
    }

    public ProjectLifeCycleState nextState() {
        return values()[(ordinal() + 1) % values().length];
    }
}
