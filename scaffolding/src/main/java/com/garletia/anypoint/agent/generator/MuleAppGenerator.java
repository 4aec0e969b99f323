/*
 * Generates a Mule application project on disk from a YAML main file and an Exchange JSON
 * descriptor. Three DataWeave scripts, compiled by module name, write the Mule flow XML, a
 * config.yaml and a pom.xml, each reading its input from a stream opened just for that step and
 * bound as payload. Classpath resources then supply the log4j config, mule-artifact.json and the
 * Maven wrapper files. A command-line entry point parses positional arguments, including optional
 * name=version pairs passed to the pom script, and runs one generation.
 */
package com.garletia.anypoint.agent.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.weave.v2.model.ServiceManager;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;
import org.mule.weave.v2.runtime.DataWeaveScript;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;
import org.mule.weave.v2.runtime.ScriptingBindings;

import scala.Option;

public class MuleAppGenerator {

  public static final String MULE_ARTIFACT_JSON = "mule-artifact.json";
  public static final String LOG4J_CONFIG = "app-log4j.xml-template";

  public static final String MULE_AGENT_XML = "mule-agent.xml";

  public static final String APPLICATION_YAML = "application/yaml";
  public static final String APPLICATION_JSON = "application/json";
  public static final String APPLICATION_JAVA = "application/java";


  public static final String MVNW_CMD = "mvnw.cmd";

  public static final String MVNW = "mvnw";

  public static final String MAVEN_WRAPPER_PROPERTIES = "maven-wrapper.properties";

  public static final String GENERATE = "generate";

  public static final String PAYLOAD = "payload";

  /**
   * One engine is shared by every compile call, but each generateMuleApp call compiles all three
   * scripts again.
   */
  private final DataWeaveScriptingEngine dataWeaveScriptingEngine = new DataWeaveScriptingEngine();

  public void generateMuleApp(File mainFile, File exchangeJsonFile, Boolean lowerEnv, String modulesPath, File outputDirectory, Map<String, String> versions) {
    try {
      outputDirectory.mkdirs();
      // The script is compiled from a module name rather than inline source, so the engine must be
      // able to resolve a module with this name.
      DataWeaveScript muleAppGenerator = dataWeaveScriptingEngine.compile(NameIdentifier.apply("MuleAppGenerator", Option.empty()));
      try (FileInputStream fabricFileStream = new FileInputStream(mainFile)) {
        File srcMuleDir = new File(outputDirectory, "src" + File.separator + "main" + File.separator + "mule");
        srcMuleDir.mkdirs();
        File outputFile = new File(srcMuleDir, MULE_AGENT_XML);
        // Map.of rejects null values, so a null lowerEnv or modulesPath throws
        // NullPointerException here, which the outer catch wraps.
        ScriptingBindings bindings = new ScriptingBindings()
            .addBinding(PAYLOAD, fabricFileStream, APPLICATION_YAML)
            .addBinding("exchange", exchangeJsonFile, APPLICATION_JSON)
            .addBinding("env", Map.of("lowerEnv", lowerEnv, "modulesPath", modulesPath), APPLICATION_JAVA);
        muleAppGenerator.write(bindings, ServiceManager.apply(), Option.apply(outputFile));
      }

      File resourcesMuleDir = new File(outputDirectory, "src" + File.separator + "main" + File.separator + "resources");
      resourcesMuleDir.mkdirs();

      DataWeaveScript configYaml = dataWeaveScriptingEngine.compile(NameIdentifier.apply("MuleAppConfigGenerator", Option.empty()));
      // Each step opens its own stream on the Exchange file and closes it after writing, so no
      // stream is shared between scripts.
      try (FileInputStream exchangeJsonStream = new FileInputStream(exchangeJsonFile)) {
        File outputFile = new File(resourcesMuleDir, "config.yaml");
        // Port and gateway URL are fixed here rather than taken from the caller.
        ScriptingBindings bindings = new ScriptingBindings()
            .addBinding(PAYLOAD, exchangeJsonStream, APPLICATION_JSON)
            .addBinding("port", 8081, APPLICATION_JAVA)
            .addBinding("agentGW", "http://localhost:8081", APPLICATION_JAVA);
        configYaml.write(bindings, ServiceManager.apply(), Option.apply(outputFile));
      }
      // The template is copied byte for byte and only renamed to log4j2.xml.
      writeResource(LOG4J_CONFIG, new File(resourcesMuleDir, "log4j2.xml"));

      DataWeaveScript pomGenerator = dataWeaveScriptingEngine.compile(NameIdentifier.apply("MuleAppPomGenerator", Option.empty()));
      try (FileInputStream exchangeJsonStream = new FileInputStream(exchangeJsonFile)) {
        File pom = new File(outputDirectory, "pom.xml");
        ScriptingBindings bindings = new ScriptingBindings()
            .addBinding(PAYLOAD, exchangeJsonStream, APPLICATION_JSON)
            .addBinding("versions", versions, APPLICATION_JAVA);
        pomGenerator.write(bindings, ServiceManager.apply(), Option.apply(pom));
      }

      writeResource(MULE_ARTIFACT_JSON, new File(outputDirectory, MULE_ARTIFACT_JSON));
      // Maven wrapper scripts and properties are copied from the classpath
      try (InputStream mvnw = getClass().getClassLoader().getResourceAsStream(MVNW)) {
        // The assert only runs with assertions enabled; without them a missing resource fails with
        // NullPointerException at readAllBytes, which the outer catch wraps.
        assert mvnw != null;
        File file = new File(outputDirectory, MVNW);
        try (OutputStream mvnwOut = new FileOutputStream(file)) {
          mvnwOut.write(mvnw.readAllBytes());
          // Marks the wrapper script executable so it can be run directly on Unix-like systems.
          file.setExecutable(true);
        }
      }
      try (InputStream mavenWrapper = getClass().getClassLoader().getResourceAsStream(MAVEN_WRAPPER_PROPERTIES)) {
        assert mavenWrapper != null;
        // The properties file goes under .mvn/wrapper, the location the Maven wrapper scripts read
        // it from.
        File parent = new File(outputDirectory, ".mvn" + File.separator + "wrapper");
        parent.mkdirs();
        File file = new File(parent, MAVEN_WRAPPER_PROPERTIES);
        try (OutputStream mvnwOut = new FileOutputStream(file)) {
          mvnwOut.write(mavenWrapper.readAllBytes());
        }
      }
      try (InputStream mvnw = getClass().getClassLoader().getResourceAsStream(MVNW_CMD)) {
        assert mvnw != null;
        File file = new File(outputDirectory, MVNW_CMD);
        try (OutputStream mvnwOut = new FileOutputStream(file)) {
          mvnwOut.write(mvnw.readAllBytes());
          file.setExecutable(true);
        }
      }
    } catch (Exception e) {
      // Every checked or unchecked failure surfaces as RuntimeException, and files already written
      // are left in the output directory.
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies a classpath resource unchanged, replacing any existing outputFile.
   */
  private void writeResource(String resourcePath, File outputFile) throws Exception {
    try (InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
      assert resourceAsStream != null;
      try (OutputStream outputStream = new FileOutputStream(outputFile)) {
        outputStream.write(resourceAsStream.readAllBytes());
      }
    }
  }

  public static void main(String[] args) {
    MuleAppGenerator muleAppGenerator = new MuleAppGenerator();
    // args[0] is read without a length check, so an empty argument list throws
    // ArrayIndexOutOfBoundsException instead of printing the usage text.
    String command = args[0];
    if (command.equalsIgnoreCase(GENERATE)) {
      // Optional seventh argument: comma-separated name=version pairs
      String versions = args.length == 7 ? args[6] : "";
      // For example "a=1,,b=2" yields {a=1, b=2}: the empty piece is dropped as blank, "a=1=2" is
      // rejected with three parts, and a repeated name makes toMap throw IllegalStateException.
      Map<String, String> versionMap = Arrays.stream(versions.split(","))
          .filter(s -> !s.isBlank())
          .collect(Collectors.toMap(v -> {
            String[] split = v.split("=");
            if (split.length != 2) {
              throw new IllegalArgumentException("Invalid version `" + v + "` it needs to be with the shape of name=version");
            }
            return split[0];
          }, v -> {
            String[] split = v.split("=");
            if (split.length != 2) {
              throw new IllegalArgumentException("Invalid version `" + v + "` it needs to be with the shape of name=version");
            }
            return split[1];
          }));
      // Arguments one to five are positional, and parseBoolean yields true only for "true" in any
      // case, so any other lowerEnv text means false.
      muleAppGenerator.generateMuleApp(new File(args[1]), new File(args[2]), Boolean.parseBoolean(args[3]), args[4], new File(args[5]), versionMap);
      // The process exits explicitly only after success; a failure propagates as an exception
      // instead.
      System.exit(0);
    } else {
      throw new IllegalArgumentException("Usage: <" + GENERATE + "> <mainFile> <exchangeJsonFile> <lowerEnv> <modulePath> <outputDirectory> <versions (name1=version1,name2=version2)>* ");
    }
  }
}
