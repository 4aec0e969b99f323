/*
 * Checks the generator that turns a routes YAML file and an exchange JSON descriptor into a Mule
 * project tree. The first test writes both inputs to a temporary folder and runs the generator
 * with a version override. It then compares the generated flow XML, config.yaml, pom, log4j2 file,
 * artifact descriptor and Maven wrapper files. The second test passes main a malformed override
 * and expects it to be refused with an exact message.
 */
package com.garletia.anypoint.agent.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MuleAppGeneratorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes the input under the per-test temporary folder. newFile fails if the name already
   * exists, so each name can be used only once per test.
   */
  private File file(String name, String content) throws Exception {
    File file = folder.newFile(name);
    Files.writeString(file.toPath(), content);
    return file;
  }

  private String read(File dir, String path) throws Exception {
    return Files.readString(new File(dir, path).toPath());
  }

  @Test
  public void writesTheApp() throws Exception {
    // get-order has a method, so its listener gets allowedMethods="GET". health has none, so the
    // assertion for its listener ends right after the path attribute.
    File main = file("main.yaml", "routes:\n  - {name: get-order, path: /orders/*, method: GET}\n  - {name: health, path: /health}\n");
    File exchange = file("exchange.json", "{\"groupId\": \"com.example\", \"assetId\": \"orders-agent\", \"version\": \"1.0.0\", \"dependencies\": ["
        + "{\"groupId\": \"org.mule.connectors\", \"assetId\": \"mule-http-connector\", \"version\": \"1.7.1\", \"classifier\": \"mule-plugin\"}]}");
    File out = new File(folder.getRoot(), "out");
    // The override map replaces the exchange's 1.7.1 with 1.8.0 for mule-http-connector, which the
    // pom assertion below checks. "./modules" becomes the modules.path global property, and "out"
    // does not exist before the call.
    new MuleAppGenerator().generateMuleApp(main, exchange, true, "./modules", out, Map.of("mule-http-connector", "1.8.0"));

    String xml = read(out, "src/main/mule/mule-agent.xml");
    assertTrue(xml, xml.contains("<http:listener-config name=\"listener-config\">"));
    assertTrue(xml, xml.contains("<flow name=\"get-order\">\n    <http:listener config-ref=\"listener-config\" path=\"/orders/*\" allowedMethods=\"GET\"/>\n    <logger level=\"DEBUG\""));
    assertTrue(xml, xml.contains("<flow name=\"health\">\n    <http:listener config-ref=\"listener-config\" path=\"/health\"/>"));
    assertTrue(xml, xml.contains("<global-property name=\"modules.path\" value=\"./modules\"/>"));
    // The agent name and version come from the exchange's assetId and version. The port and
    // gateway are the fixed values the generator writes.
    assertEquals("http:\n  port: 8081\nagent:\n  name: orders-agent\n  version: 1.0.0\n  gateway: http://localhost:8081\n", read(out, "src/main/resources/config.yaml"));
    String pom = read(out, "pom.xml");
    assertTrue(pom, pom.contains("<artifactId>mule-http-connector</artifactId>\n      <version>1.8.0</version>\n      <classifier>mule-plugin</classifier>"));
    assertTrue(pom, pom.contains("<artifactId>orders-agent</artifactId>\n  <version>1.0.0</version>\n  <packaging>mule-application</packaging>"));
    assertTrue(read(out, "src/main/resources/log4j2.xml").contains("<Configuration>"));
    assertTrue(read(out, "mule-artifact.json").contains("minMuleVersion"));
    // mvnw must be marked executable, not only written, or the wrapper cannot be run directly.
    assertTrue(new File(out, "mvnw").canExecute());
    assertTrue(read(out, "mvnw.cmd").contains("mvn.cmd"));
    assertTrue(read(out, ".mvn/wrapper/maven-wrapper.properties").contains("maven.version"));
  }

  @Test
  public void malformedVersionIsRefused() {
    // "a=b=c" has two '=' signs, so it does not have the name=version shape. The exact message is
    // asserted, so a different IllegalArgumentException raised for the same input would fail the
    // test.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> MuleAppGenerator.main(new String[] {"generate", "main.yaml", "exchange.json", "true", "./modules", "out", "a=b=c"}));
    assertEquals("Invalid version `a=b=c` it needs to be with the shape of name=version", e.getMessage());
  }
}
