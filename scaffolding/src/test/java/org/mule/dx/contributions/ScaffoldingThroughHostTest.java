/*
 * Sends scaffolder/scaffold requests end to end through a PlatformHost speaking JSON-RPC to an
 * LSP4J client proxy over NIO pipes. For the whole class, user.home points at a temporary home
 * whose local Maven repository receives API spec zips from publish. Each test gets a minimal
 * mule-application project, and its directory is sent as projectId. The tests check response
 * errors and config URIs, the files written into the project, that repeating a scaffold adds
 * nothing twice, and that failed requests leave the project unchanged. The home must be swapped in
 * BeforeClass, before any host starts.
 */
package org.mule.dx.contributions;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.dx.contributions.jsonrpc.APIKitClient;
import org.mule.dx.contributions.jsonrpc.ScaffoldingService;
import org.mule.dx.contributions.scaffolding.model.ScaffoldError;
import org.mule.dx.contributions.scaffolding.model.ScaffoldRequest;
import org.mule.dx.contributions.scaffolding.model.ScaffoldResponse;
import org.mule.dx.platform.host.PlatformHost;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * {@code scaffolder/scaffold} as a client sends it to the platform host, which finds this plug-in's module on the
 * class path; the APIs are archives of a local Maven repository under a temporary home.
 */
public class ScaffoldingThroughHostTest {

  /**
   * One home for the class: the resource loader reads the home's repository location once.
   */
  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();

  /**
   * Holds the per-test project, so each test starts from a fresh pom and properties file.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The real user.home, saved so restoreHome can put it back after the class.
   */
  private static String userHome;
  private Path project;
  private ScaffoldingService server;

  @BeforeClass
  public static void setHome() {
    userHome = System.getProperty("user.home");
    // Must run before the first host is created, because the repository location under this home
    // is read only once.
    System.setProperty("user.home", home.getRoot().toString());
  }

  @AfterClass
  public static void restoreHome() {
    // Restoring keeps later test classes in the same JVM from seeing the temporary home, which is
    // deleted after the class.
    System.setProperty("user.home", userHome);
  }

  @Before
  public void startHost() throws IOException {
    project = folder.newFolder("app").toPath();
    // A bare mule-application pom with no dependencies, so the assertions can see exactly which
    // dependencies scaffolding adds.
    Files.writeString(project.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId>"
        + "<artifactId>app</artifactId><version>1</version><packaging>mule-application</packaging></project>");
    Files.createDirectories(project.resolve("src/main/resources"));
    // The existing a=1 line lets the GraphQL test check that http.port is appended after it rather
    // than overwriting the file.
    Files.writeString(project.resolve("src/main/resources/app.properties"), "a=1\n");

    // Channel pipes: piped streams fail once a thread that wrote to them has ended.
    Pipe toHost = Pipe.open();
    // There are two one-way pipes: the client writes to toHost's sink and the host reads its
    // source, while toClient carries the replies back.
    Pipe toClient = Pipe.open();
    // The host gets an empty path list and no option, so it has to find this plug-in's module on
    // the class path.
    new PlatformHost(JavaConverters.asScalaBuffer(List.<Path>of()), Option.empty())
        .serve(Channels.newInputStream(toHost.source()), Channels.newOutputStream(toClient.sink()));
    // The empty anonymous APIKitClient serves any calls the host makes back to the client. The
    // remote interface gives the typed scaffold proxy.
    Launcher<ScaffoldingService> client = new Launcher.Builder<ScaffoldingService>()
        .setLocalService(new APIKitClient() {})
        .setRemoteInterface(ScaffoldingService.class)
        .setInput(Channels.newInputStream(toClient.source()))
        .setOutput(Channels.newOutputStream(toHost.sink()))
        .create();
    // Starts reading the host's replies; without it, the futures returned by the proxy would never
    // complete.
    client.startListening();
    server = client.getRemoteProxy();
  }

  private void publish(String artifact, String classifier, String file, String content) throws IOException {
    // Lays out an archive the way a Maven repository does. For example, publish("books",
    // "graphql", ...) writes com/example/books/1.0.0/books-1.0.0-graphql.zip, which is what the
    // URI resource::com.example:books:1.0.0:graphql:zip:schema.graphql points at.
    Path archive = home.getRoot().toPath().resolve(".m2/repository/com/example/" + artifact + "/1.0.0/" + artifact + "-1.0.0-" + classifier + ".zip");
    Files.createDirectories(archive.getParent());
    // Closing the zip in try-with-resources writes its central directory before the host reads the
    // archive.
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
      zip.putNextEntry(new ZipEntry(file));
      zip.write(content.getBytes(StandardCharsets.UTF_8));
    }
  }

  private ScaffoldResponse scaffold(String apiUri) throws Exception {
    Gson gson = new Gson();
    // Building the request from a JSON tree fills ScaffoldRequest by its JSON field names, without
    // relying on its constructors or setters.
    ScaffoldRequest request = gson.fromJson(gson.toJsonTree(Map.of("apiUri", apiUri, "projectId", project.toString())), ScaffoldRequest.class);
    // Bounded wait, so a host that never answers fails the test instead of hanging it.
    return server.scaffold(request).get(2, TimeUnit.MINUTES);
  }

  /** The files this process holds open whose path ends with the name. */
  private static List<String> openFiles(String name) throws IOException {
    // Linux only: each entry in /proc/self/fd is a symbolic link to the file that descriptor has
    // open.
    try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
      return descriptors.map(descriptor -> {
        try {
          return Files.readSymbolicLink(descriptor).toString();
        } catch (IOException closedMeanwhile) {
          return "";
        }
      }).filter(path -> path.endsWith(name)).collect(Collectors.toList());
    }
  }

  private static List<String> errors(ScaffoldResponse response) {
    return response.getScaffoldErrors().stream().map(ScaffoldError::getMessage).collect(Collectors.toList());
  }

  private String read(String path) throws IOException {
    return Files.readString(project.resolve(path));
  }

  private static int count(String text, String part) {
    // The limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
    // occurrences, even one at the very end. For example, "a.b." split on "." gives ["a","b",""],
    // so the count is 2. quote makes the part match literally.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void graphQlSchemaScaffoldsFlowsConfigsTestsAndDependenciesOnce() throws Exception {
    publish("books", "graphql", "schema.graphql", "type Query { books: [Book] book(id: ID!): Book }\ntype Book { id: ID! title: String }\n");
    String apiUri = "resource::com.example:books:1.0.0:graphql:zip:schema.graphql";

    ScaffoldResponse response = scaffold(apiUri);
    assertEquals(List.of(), errors(response));
    // Exactly two config URIs are expected, compared as a set, so their order is not checked.
    assertEquals(Set.of(project.resolve("src/main/mule/flows.xml").toUri().toString(),
                        project.resolve("src/main/mule/global-configs.xml").toUri().toString()),
                 Set.copyOf(response.getmuleConfigUris()));
    assertThat(read("src/main/mule/flows.xml"), containsString("name=\"Query.books\""));
    assertThat(read("src/main/mule/flows.xml"), containsString("name=\"Query.book\""));
    assertThat(read("src/main/mule/global-configs.xml"), containsString("<graphql:config name=\"schema-config\">"));
    assertThat(read("src/test/munit/apikit-test.xml"), containsString("name=\"Query.books-test\""));
    // http.port is appended after the existing a=1 line.
    assertEquals("a=1\nhttp.port=8081\n", read("src/main/resources/app.properties"));
    assertThat(read("pom.xml"), containsString("<artifactId>mule-graphql-module</artifactId>"));
    assertThat(read("pom.xml"), containsString("<artifactId>munit-tools</artifactId>"));
    // No descriptor may still point at the archive once scaffolding has returned.
    assertEquals(List.of(), openFiles("books-1.0.0-graphql.zip"));

    // Scaffolding the same URI a second time must succeed and leave one copy of each flow, config
    // and dependency.
    assertEquals(List.of(), errors(scaffold(apiUri)));
    assertEquals(1, count(read("src/main/mule/flows.xml"), "name=\"Query.books\""));
    assertEquals(1, count(read("src/main/mule/global-configs.xml"), "name=\"schema-config\""));
    assertEquals(1, count(read("pom.xml"), "<artifactId>mule-graphql-module</artifactId>"));
  }

  @Test
  public void theHostAnswersEveryRequestItReadBeforeItEnds() throws Exception {
    publish("books", "graphql", "schema.graphql", "type Query { books: [Book] }\ntype Book { id: ID! }\n");
    // A raw JSON-RPC message, bypassing the proxy, so the input can be made to end right after it.
    String valid = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"scaffolder/scaffold\",\"params\":{\"apiUri\":"
        + "\"resource::com.example:books:1.0.0:graphql:zip:schema.graphql\",\"projectId\":\"" + project + "\"}}";
    // LSP4J answers a message it can't read itself, with an error, before the valid request has its answer.
    String invalid = "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"scaffolder/scaffold\",\"params\":{\"apiUri\":[1]}}";
    // Each message gets a Content-Length header followed by a blank line. length() counts chars,
    // which matches the UTF-8 byte count only while the project path is ASCII.
    String input = "Content-Length: " + valid.length() + "\r\n\r\n" + valid + "Content-Length: " + invalid.length() + "\r\n\r\n" + invalid;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    PlatformHost host = new PlatformHost(JavaConverters.asScalaBuffer(List.<Path>of()), Option.empty());
    // The byte stream ends after both messages. get waits on the future serve returns, and
    // awaitAnswers then waits for the replies before the output is read.
    host.serve(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), output).get();
    host.awaitAnswers();
    // Request 2 has an array where apiUri should be a string, so it gets an error; the valid
    // request 1 still gets its result.
    assertThat(output.toString(StandardCharsets.UTF_8), containsString("\"id\":2,\"error\""));
    assertThat(output.toString(StandardCharsets.UTF_8), containsString("\"id\":1,\"result\""));
    assertThat(read("src/main/mule/flows.xml"), containsString("name=\"Query.books\""));
  }

  @Test
  public void ramlScaffoldsOneFlowPerOperationAndErrorsComeBackAsScaffoldErrors() throws Exception {
    publish("books-raml", "raml", "api.raml", "#%RAML 1.0\ntitle: Books\n/books:\n  get:\n  /{id}:\n    delete:\n");
    publish("bad-raml", "raml", "api.raml", "#%RAML 1.0\ntitle: Books\n/books:\n  frobnicate:\n");
    publish("bad-schema", "graphql", "schema.graphql", "type Query { books: [Book }\n");

    // A RAML spec produces a single api.xml rather than separate flows and global-configs files.
    assertEquals(List.of(project.resolve("src/main/mule/api.xml").toUri().toString()),
                 scaffold("resource::com.example:books-raml:1.0.0:raml:zip:api.raml").getmuleConfigUris());
    // Flow names join the method and path with backslashes and write a path parameter in
    // parentheses: delete on /books/{id} becomes delete:\books\(id):api-config.
    assertThat(read("src/main/mule/api.xml"), containsString("name=\"get:\\books:api-config\""));
    assertThat(read("src/main/mule/api.xml"), containsString("name=\"delete:\\books\\(id):api-config\""));
    assertThat(read("pom.xml"), containsString("<artifactId>mule-apikit-module</artifactId>"));

    // Parse failures come back as ScaffoldErrors inside a normal response, not as a failed
    // request.
    assertThat(errors(scaffold("resource::com.example:bad-raml:1.0.0:raml:zip:api.raml")).get(0), containsString("Unexpected key 'frobnicate'"));
    assertThat(errors(scaffold("resource::com.example:bad-schema:1.0.0:graphql:zip:schema.graphql")).get(0), containsString("Invalid GraphQL schema"));
    // "x" has no resource classifier at all.
    assertEquals(List.of("Unsupported API URI. Unable to recognize API classifier."), errors(scaffold("x")));
    // The archive exists, yet the classifier "other" is still rejected as unrecognised.
    publish("books", "other", "schema.graphql", "type Query { books: [Book] }\ntype Book { id: ID! }\n");
    assertEquals(List.of("Unsupported API URI. Unable to recognize API classifier."),
                 errors(scaffold("resource::com.example:books:1.0.0:other:zip:schema.graphql")));
    // None of the failed requests wrote flows.xml or added the GraphQL module to the pom.
    assertFalse(Files.exists(project.resolve("src/main/mule/flows.xml")));
    assertThat(read("pom.xml"), not(containsString("mule-graphql-module")));
  }
}
