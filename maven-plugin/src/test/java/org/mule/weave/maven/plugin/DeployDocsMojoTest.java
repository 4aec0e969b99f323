/*
 * Checks that the docs deploy goal uploads generated Markdown pages to a local HTTP portal. It
 * also checks that nothing is uploaded when the project has no release repository, and that the
 * goal fails when the portal rejects the credentials. Setup writes one page into the docs output
 * folder, builds a project whose release repository id matches a settings server holding the
 * credentials, and hands the goal its session and docs folder by reflection. The portal URL system
 * property is shared JVM state, so after each test it is cleared and the server is stopped.
 */
package org.mule.weave.maven.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.garletia.weave.docs.AnypointAPIHelper;
import com.garletia.weave.docs.PortalStandIn;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.crypto.DefaultSettingsDecrypter;
import org.codehaus.plexus.util.ReflectionUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;
import org.sonatype.plexus.components.sec.dispatcher.DefaultSecDispatcher;

public class DeployDocsMojoTest extends WeaveMojoTest {

    private HttpServer portal;

    private File portalFolder;

    private DeployDocsMojo mojo;

    private Server server;

    @Override
    public String getArtifactId() {
        return "simple-dw-module";
    }

    @Before
    public void setup() throws Exception {
        portalFolder = temporaryFolder.newFolder("portal");
        // The portal accepts the same credentials that the settings server below carries;
        // wrongPasswordFails changes only the server side to break the match.
        portal = PortalStandIn.start(0, portalFolder, "user", "secret");
        // The real port is read back from the server's address, since the start call is given 0.
        System.setProperty(AnypointAPIHelper.PORTAL_URL(), "http://127.0.0.1:" + portal.getAddress().getPort());
        File docs = new File(outputDirectory, "weavedocs/markdown");
        // uploadsThePages compares this content exactly, trailing newline included.
        FileUtils.writeStringToFile(new File(docs, "simple/Module.md"), "# simple::Module\n", StandardCharsets.UTF_8);
        MavenProject project = new MavenProject();
        project.setGroupId("org.mule.weave.test");
        project.setArtifactId(getArtifactId());
        project.setVersion("1.0.0");
        DeploymentRepository repository = new DeploymentRepository();
        repository.setId("exchange");
        repository.setUrl("https://maven.anypoint.mulesoft.com/api/v3/organizations/org/maven");
        project.setDistributionManagement(new DistributionManagement());
        project.getDistributionManagement().setRepository(repository);
        server = new Server();
        // Uses the same id as the release repository, which ties these credentials to it.
        server.setId("exchange");
        server.setUsername("user");
        server.setPassword("secret");
        DefaultMavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.addServer(server);
        mojo = new DeployDocsMojo();
        mojo.project = project;
        mojo.decrypter = new DefaultSettingsDecrypter(new DefaultSecDispatcher(new DefaultPlexusCipher()));
        // The session wraps a request that holds only the server. Session and outputDocs are set
        // by reflection, while project and decrypter are assigned directly.
        ReflectionUtils.setVariableValueInObject(mojo, "session", new MavenSession(null, null, request, new DefaultMavenExecutionResult()));
        ReflectionUtils.setVariableValueInObject(mojo, "outputDocs", docs);
    }

    @After
    public void stopPortal() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        portal.stop(0);
        System.clearProperty(AnypointAPIHelper.PORTAL_URL());
    }

    @Test
    public void uploadsThePages() throws IOException {
        mojo.execute();
        // Uploaded pages land under group/artifact/version/pages/, followed by the page's path
        // inside the docs folder.
        File page = new File(portalFolder, "org.mule.weave.test/simple-dw-module/1.0.0/pages/simple/Module.md");
        MatcherAssert.assertThat(FileUtils.readFileToString(page, StandardCharsets.UTF_8), Matchers.is("# simple::Module\n"));
    }

    @Test
    public void withoutReleaseRepositoryNothingIsUploaded() {
        DeploymentRepository snapshots = new DeploymentRepository();
        snapshots.setId("exchange");
        snapshots.setUrl("https://maven.anypoint.mulesoft.com/api/v3/organizations/org/maven");
        // Covers two cases in one test: first only a snapshot repository, then no distribution
        // management at all. The check after both runs needs the group folder to be absent.
        mojo.project.getDistributionManagement().setRepository(null);
        mojo.project.getDistributionManagement().setSnapshotRepository(snapshots);
        mojo.execute();
        mojo.project.setDistributionManagement(null);
        mojo.execute();
        Assert.assertFalse(new File(portalFolder, "org.mule.weave.test").exists());
    }

    @Test(expected = IllegalStateException.class)
    public void wrongPasswordFails() {
        server.setPassword("wrong");
        mojo.execute();
    }
}
