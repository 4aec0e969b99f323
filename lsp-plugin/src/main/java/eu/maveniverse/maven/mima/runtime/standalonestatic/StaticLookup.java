/*
 * Serves a fixed set of three Maven services (a profile selector, a settings builder and a
 * settings decrypter) that are built once in the constructor and handed out by type. The decrypter
 * is set up with the Maven user home taken from the PreBoot argument.
 */
package eu.maveniverse.maven.mima.runtime.standalonestatic;

import eu.maveniverse.maven.mima.context.Lookup;
import eu.maveniverse.maven.mima.runtime.shared.PreBoot;

import java.util.Objects;
import java.util.Optional;

import org.apache.maven.model.profile.ProfileSelector;
import org.apache.maven.settings.building.SettingsBuilder;
import org.apache.maven.settings.crypto.SettingsDecrypter;

public class StaticLookup implements Lookup {
    private final ProfileSelector profileSelector;
    private final SettingsBuilder settingsBuilder;
    private final SettingsDecrypter settingsDecrypter;

    public StaticLookup(PreBoot preBoot) {
        Objects.requireNonNull(preBoot);
        this.profileSelector = new ProfileSelectorSupplier().get();
        this.settingsBuilder = new SettingsBuilderSupplier().get();
        this.settingsDecrypter = new SettingsDecrypterSupplier(preBoot.getMavenUserHome()).get();
    }

    @Override
    public <T> Optional<T> lookup(Class<T> type) {
        // This matches when the requested type is the service class or any supertype of it, so
        // lookup(Object.class) returns the profile selector because it is checked first.
        if (type.isAssignableFrom(ProfileSelector.class)) {
            return Optional.of((T) profileSelector);
        }
        if (type.isAssignableFrom(SettingsBuilder.class)) {
            return Optional.of((T) settingsBuilder);
        }
        if (type.isAssignableFrom(SettingsDecrypter.class)) {
            return Optional.of((T) settingsDecrypter);
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> lookup(Class<T> type, String name) {
        // Only the empty name and "default" resolve; any other name, null included, gives an empty
        // result.
        if ("".equals(name) || "default".equals(name)) {
            return lookup(type);
        }
        return Optional.empty();
    }
}
