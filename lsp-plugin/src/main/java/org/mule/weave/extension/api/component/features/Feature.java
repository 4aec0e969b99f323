/*
 * Value type that pairs a provider string with a feature kind. Its equality covers both fields, so
 * lookups such as the descriptor's contains check match by value.
 */
package org.mule.weave.extension.api.component.features;

import java.util.Objects;

/**
 * A feature a component supports: who provides it (MAVEN, BAT, ...) and of what kind.
 */
public class Feature {

    private final String provider;
    private final FeatureKind kind;

    public Feature(String provider, FeatureKind kind) {
        this.provider = provider;
        this.kind = kind;
    }

    public String provider() {
        return provider;
    }

    public FeatureKind kind() {
        return kind;
    }

    /**
     * The provider must be non-null here, because it is dereferenced; kind is compared by
     * reference.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Feature)) {
            return false;
        }
        Feature other = (Feature) o;
        return provider.equals(other.provider) && kind == other.kind;
    }

    /**
     * Hashes the same two fields that equals compares, keeping Features usable in hash-based sets.
     */
    @Override
    public int hashCode() {
        return Objects.hash(provider, kind);
    }
}
