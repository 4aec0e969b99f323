/*
 * Names an agent contribution by a string; equality and hashing follow that string.
 */
package org.mule.weave.extension.api.extension.agent;

import java.util.Objects;

/**
 * Names an agent contribution.
 */
public class WeaveAgentContributionID {

    private final String id;

    public WeaveAgentContributionID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Two IDs with the same string are equal, which lets executor lookups by ID work with
        // separately created instances.
        return o instanceof WeaveAgentContributionID && id.equals(((WeaveAgentContributionID) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
