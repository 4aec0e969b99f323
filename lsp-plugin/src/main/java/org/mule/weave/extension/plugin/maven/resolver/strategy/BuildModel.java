package org.mule.weave.extension.plugin.maven.resolver.strategy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.eclipse.aether.artifact.Artifact;

/**
 * A tree of POM models: this model plus its child modules, each itself a BuildModel. The lookup
 * and comparison helpers all work over the whole tree through getAllModels.
 */
public class BuildModel {
  private final Model model;
  private final List<BuildModel> modules;

  // Memoized immutable snapshots of the dependency keys and the module keys.
  private volatile List<String> cachedDependencyKeys;
  private volatile Set<String> cachedModuleKeys;

  public BuildModel(final Model model, final List<BuildModel> modules) {
    this.model = model;
    this.modules = modules;
  }

  public Model getModel() {
    return model;
  }

  public List<BuildModel> getModules() {
    return modules;
  }

  /**
   * Pre-order walk: this model first, then each module's subtree in list order. Key lists depend
   * on this order, and each call builds a new list.
   */
  public List<BuildModel> getAllModels() {
    return Stream
            .concat(Stream.of(this), getModules().stream().flatMap(m -> m.getAllModels().stream()))
            .collect(Collectors.toList());
  }

  /**
   * Whether the pom of this model or of one of its modules is the file.
   */
  public boolean isLoadedFrom(File pomFile) {
    return getAllModels().stream().anyMatch(m -> m.getModel().getPomFile() != null && m.getModel().getPomFile().getAbsoluteFile().equals(pomFile.getAbsoluteFile()));
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String toString() {
    return model.getId();
  }

  /**
   * trim only drops the final newline, because the leading "└─ " is not whitespace. A root with
   * modules a and b prints "└─ root", "   ├─ a", "   └─ b".
   */
  public String printTree() {
    return printTree("", true).trim();
  }

  /**
   * Children of a non-last node get "│  " so its vertical line continues past them. The last child
   * is drawn with "└─ " and its own children get plain spaces.
   */
  private String printTree(String prefix, boolean isTail) {
    StringBuilder sb = new StringBuilder();
    sb.append(prefix);
    sb.append(isTail ? "└─ " : "├─ ");
    sb.append(model.getId()).append("\n");

    for (int i = 0; i < modules.size() - 1; i++) {
      sb.append(modules.get(i).printTree(prefix + (isTail ? "   " : "│  "), false));
    }
    if (modules.size() > 0) {
      sb.append(modules.get(modules.size() - 1).printTree(prefix + (isTail ? "   " : "│  "), true));
    }

    return sb.toString();
  }

  /**
   * Returns the file for the first model in tree order whose own groupId, artifactId and version
   * equal the artifact's, or null when no model matches.
   */
  public File findArtifact(Artifact artifact) {
    return getAllModels().stream().map(bm -> bm.getModel())
            .filter(m -> m.getGroupId().equals(artifact.getGroupId()) &&
                    m.getArtifactId().equals(artifact.getArtifactId()) &&
                    m.getVersion().equals(artifact.getVersion()))
            .map(m -> {
                // A "pom" request gets the POM file. Any other extension gets the build output
                // directory, where only ${project.basedir} is expanded, e.g.
                // "${project.basedir}/target/classes" under /w/app becomes
                // "/w/app/target/classes".
                if (artifact.getExtension().equals("pom")) {
                  return m.getPomFile();
                } else {
                  return new File(m.getBuild().getOutputDirectory()
                          .replace("${project.basedir}", m.getProjectDirectory().getAbsolutePath()));
                }
            })
            .findFirst()
            .orElse(null);
  }

  /**
   * Version equality is part of the filter, so the list holds the requested version once per
   * matching model, or is empty.
   */
  public List<String> findVersions(Artifact artifact) {
    return getAllModels().stream().map(bm -> bm.getModel())
            .filter(m -> m.getGroupId().equals(artifact.getGroupId()) &&
                    m.getArtifactId().equals(artifact.getArtifactId()) &&
                    m.getVersion().equals(artifact.getVersion()))
            .map(m -> m.getVersion())
            .collect(Collectors.toList());
  }

  /**
   * Compares the dependency topology of this model against another by comparing
   * the module, dependency and dependencyManagement keys of the whole tree, rather
   * than relying on structural equality of the POM models.
   */
  public boolean haveDependenciesChanged(BuildModel other) {
    // Keys are compared as ordered lists, so reordering modules or dependencies counts as a change
    // even when the same set is declared.
    return !extractDependencyKeys().equals(other.extractDependencyKeys());
  }

  public boolean haveModulesChanged(BuildModel other) {
    // Only groupId:artifactId pairs are compared, as a set: version changes and order are ignored.
    return !extractModuleKeys().equals(other.extractModuleKeys());
  }

  private List<String> extractDependencyKeys() {
    // Computed on the first call and kept; later changes to the models or the modules list are not
    // reflected. Concurrent first calls may each compute the keys, and the volatile field
    // publishes the immutable copy.
    List<String> cached = cachedDependencyKeys;
    if (cached != null) {
      return cached;
    }
    List<String> keys = new ArrayList<>();
    Map<Model, Map<String, String>> propertiesByModel = buildPropertyMaps();
    for (BuildModel bm : getAllModels()) {
      Model m = bm.getModel();
      Map<String, String> props = propertiesByModel.get(m);
      // Uses the model's own coordinates, with missing ones as "": a model inheriting its version
      // gives "module:g:a::jar".
      keys.add("module:" + nullSafe(m.getGroupId()) + ":" + nullSafe(m.getArtifactId())
              + ":" + nullSafe(m.getVersion()) + ":" + nullSafe(m.getPackaging()));
      for (Dependency dep : m.getDependencies()) {
        // Each key is prefixed with the declaring module's artifactId, so the same dependency in
        // two modules yields two distinct keys.
        keys.add("dep:" + nullSafe(m.getArtifactId()) + "|" + dependencyKey(dep, props));
      }
      if (m.getDependencyManagement() != null) {
        for (Dependency dep : m.getDependencyManagement().getDependencies()) {
          keys.add("mgmt:" + nullSafe(m.getArtifactId()) + "|" + dependencyKey(dep, props));
        }
      }
    }
    List<String> immutable = List.copyOf(keys);
    cachedDependencyKeys = immutable;
    return immutable;
  }

  /** Package-private access to the dependency keys for tests. */
  List<String> extractDependencyKeysForTest() {
    return extractDependencyKeys();
  }

  private Set<String> extractModuleKeys() {
    Set<String> cached = cachedModuleKeys;
    if (cached != null) {
      return cached;
    }
    Set<String> keys = new HashSet<>();
    for (BuildModel bm : getAllModels()) {
      Model m = bm.getModel();
      keys.add(m.getGroupId() + ":" + m.getArtifactId());
    }
    Set<String> immutable = Set.copyOf(keys);
    cachedModuleKeys = immutable;
    return immutable;
  }

  /**
   * Builds a placeholder map for every model in the tree to drive coordinate
   * interpolation in dependency keys.
   * <p>The parent chain is walked through the models of the tree itself, matched by
   * their effective coordinates. Each model's map is seeded with the project/parent
   * placeholders, then receives the properties of the chain (this model first, its
   * parents next) via {@code putIfAbsent}, so a child's own value wins over its parents'.
   */
  private Map<Model, Map<String, String>> buildPropertyMaps() {
    // Later models with the same effective coordinates overwrite earlier ones. A model missing any
    // coordinate can never be found as a parent.
    Map<String, Model> byCoordinates = new HashMap<>();
    for (BuildModel bm : getAllModels()) {
      Model m = bm.getModel();
      String groupId = effectiveGroupId(m);
      String version = effectiveVersion(m);
      if (groupId != null && m.getArtifactId() != null && version != null) {
        byCoordinates.put(groupId + ":" + m.getArtifactId() + ":" + version, m);
      }
    }
    Map<Model, Map<String, String>> result = new HashMap<>();
    for (BuildModel bm : getAllModels()) {
      Model m = bm.getModel();
      Map<String, String> bag = new HashMap<>();
      List<Model> chain = new ArrayList<>();
      chain.add(m);
      Set<Model> seen = new HashSet<>();
      seen.add(m);
      Model cursor = m;
      while (cursor.getParent() != null) {
        Parent parent = cursor.getParent();
        Model parentModel = byCoordinates
                .get(parent.getGroupId() + ":" + parent.getArtifactId() + ":" + parent.getVersion());
        if (parentModel == null || !seen.add(parentModel)) {
          // A parent outside the tree has no model we can read, and a repeated entry
          // would signal a cycle; stop either way.
          break;
        }
        chain.add(parentModel);
        cursor = parentModel;
      }
      // Placeholders go in before the chain's properties and putIfAbsent never replaces them, so a
      // declared property named "project.version" is ignored in favour of the model's effective
      // version.
      putProjectPlaceholders(bag, m);
      for (Model link : chain) {
        Properties p = link.getProperties();
        if (p != null) {
          for (String name : p.stringPropertyNames()) {
            bag.putIfAbsent(name, p.getProperty(name));
          }
        }
      }
      result.put(m, bag);
    }
    return result;
  }

  private static void putProjectPlaceholders(Map<String, String> bag, Model m) {
    String groupId = effectiveGroupId(m);
    String version = effectiveVersion(m);
    if (groupId != null) {
      bag.put("project.groupId", groupId);
      bag.put("pom.groupId", groupId);
    }
    if (m.getArtifactId() != null) {
      bag.put("project.artifactId", m.getArtifactId());
      bag.put("pom.artifactId", m.getArtifactId());
    }
    if (version != null) {
      bag.put("project.version", version);
      bag.put("pom.version", version);
    }
    if (m.getPackaging() != null) {
      bag.put("project.packaging", m.getPackaging());
    }
    Parent parent = m.getParent();
    if (parent != null) {
      if (parent.getGroupId() != null) {
        bag.put("project.parent.groupId", parent.getGroupId());
      }
      if (parent.getArtifactId() != null) {
        bag.put("project.parent.artifactId", parent.getArtifactId());
      }
      if (parent.getVersion() != null) {
        bag.put("project.parent.version", parent.getVersion());
      }
    }
  }

  /** groupId falls back to the parent's when absent on the model. */
  private static String effectiveGroupId(Model m) {
    if (m.getGroupId() != null) {
      return m.getGroupId();
    }
    return m.getParent() != null ? m.getParent().getGroupId() : null;
  }

  /** version falls back to the parent's when absent on the model. */
  private static String effectiveVersion(Model m) {
    if (m.getVersion() != null) {
      return m.getVersion();
    }
    return m.getParent() != null ? m.getParent().getVersion() : null;
  }

  /**
   * Identity of a dependency: coordinates, type, classifier and scope, with each field
   * interpolated against the current model's placeholder map.
   */
  private static String dependencyKey(Dependency dep, Map<String, String> props) {
    return String.join(":",
            interpolate(dep.getGroupId(), props),
            interpolate(dep.getArtifactId(), props),
            interpolate(dep.getVersion(), props),
            interpolate(dep.getType(), props),
            interpolate(dep.getClassifier(), props),
            interpolate(dep.getScope(), props));
  }

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
  /** Guards cyclic placeholder chains (a -> b -> a) against unbounded expansion. */
  private static final int MAX_INTERPOLATION_DEPTH = 5;

  /**
   * Expands {@code ${name}} references against the given map, iterating so values that
   * themselves contain placeholders also resolve. Bounded by {@link #MAX_INTERPOLATION_DEPTH}
   * so a cyclic chain cannot loop forever; a key with no entry is left untouched.
   */
  private static String interpolate(String value, Map<String, String> props) {
    // Without a "${" or without any map entries, the value is returned as is, with null turned
    // into "".
    if (value != null && value.contains("${") && props != null && !props.isEmpty()) {
      String current = value;
      // Each pass replaces every resolvable placeholder at once, and a pass that replaces nothing
      // ends the loop. With a="${b}" and b="1.0", "${a}" becomes "${b}" on the first pass and
      // "1.0" on the second.
      for (int depth = 0; depth < MAX_INTERPOLATION_DEPTH; depth++) {
        Matcher matcher = PLACEHOLDER.matcher(current);
        StringBuilder sb = new StringBuilder();
        boolean replaced = false;
        int last = 0;
        while (matcher.find()) {
          // Names are trimmed, so "${ x }" looks up "x".
          String name = matcher.group(1).trim();
          String replacement = props.get(name);
          sb.append(current, last, matcher.start());
          if (replacement != null) {
            sb.append(replacement);
            replaced = true;
          } else {
            sb.append(matcher.group());
          }
          last = matcher.end();
        }
        sb.append(current, last, current.length());
        current = sb.toString();
        if (!replaced) {
          break;
        }
      }
      return current;
    }
    return nullSafe(value);
  }

  private static String nullSafe(String value) {
    return value != null ? value : "";
  }

  /**
   * module() attaches a new child builder and returns it. build() builds the children recursively
   * in the order they were added.
   */
  public static class Builder {
    private Model model;
    private List<Builder> modulesBuilders = new ArrayList<>();

    public Builder model(Model model) {
      this.model = model;
      return this;
    }

    public Builder module() {
      Builder builder = new Builder();
      this.modulesBuilders.add(builder);
      return builder;
    }

    public BuildModel build() {
      // Also applies to every child builder: a builder from module() that was never given a model
      // makes the whole build fail.
      Objects.requireNonNull(model, "model cannot be null");
      return new BuildModel(model, modulesBuilders.stream()
              .map(Builder::build)
              .collect(Collectors.toList()));
    }
  }
}
