/*
 * Uploads generated documentation pages to a host derived from the project's distribution
 * repository URL. execute checks a skip property and reads the repository URL, then extracts the
 * host with a regular expression. It then looks up credentials for the repository id in the Maven
 * settings and decrypts them. Finally it logs in for a token and uploads the pages from
 * outputDocs. A missing repository, a non-matching URL or a missing server entry ends the goal
 * with a warning rather than a build failure.
 */
package org.mule.weave.maven.plugin;

import com.garletia.weave.docs.AnypointAPIHelper;
import com.garletia.weave.docs.Logger;

import java.io.File;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;
import org.mule.exchange.utils.ExchangeUtils;

@Mojo(name = "deploy-docs", defaultPhase = LifecyclePhase.DEPLOY)
@Execute(goal = "deploy-docs")
public class DeployDocsMojo extends AbstractMojo {

  @Parameter(property = "project", required = true, readonly = true)
  MavenProject project;

  @org.apache.maven.plugins.annotations.Parameter(defaultValue = "${session}", readonly = true, required = true)
  private MavenSession session;

  /**
   * The default is a markdown subfolder of WeaveDocsMojo's default output folder.
   */
  @Parameter(defaultValue = "${project.build.directory}/weavedocs/markdown", required = true, readonly = true)
  private File outputDocs;

  @Parameter(required = false, readonly = true)
  private File faviconPath;

  private static final Pattern exchangeAnypointDomain;

  static {
    // Runs once when the class loads, before any execute call, and the pattern is compiled
    // alongside it.
    ExchangeUtils.installPatchMethod();
    exchangeAnypointDomain = Pattern.compile("https://maven\\.(?<baseUri>.*anypoint\\.mulesoft\\.com)");
  }

  @Component
  SettingsDecrypter decrypter;

  public void execute() {
    // Boolean.getBoolean is true only when the system property holds the text true, ignoring case;
    // any other value or absence lets the deploy run.
    final boolean skipDeployDocs = Boolean.getBoolean(Constants.SKIP_DEPLOY_DOCS);
    if (skipDeployDocs) {
      getLog().warn("Skipping Deploy of the WeaveDocs.");
      return;
    }
    // No distributionManagement section, or one without a repository, collapses to null here.
    final DeploymentRepository repository = Optional.ofNullable(project.getDistributionManagement()).map(DistributionManagement::getRepository).orElse(null);
    if (repository == null) {
      getLog().warn("Ignoring deploy docs as no distribution repository was found");
      return;
    }
    final String url = repository.getUrl();
    final Matcher matcher = exchangeAnypointDomain.matcher(url);
    final Optional<File> maybeFavicon = Optional.ofNullable(faviconPath);
    // find searches anywhere in the URL, so a path after the host does not stop the match.
    if (matcher.find()) {
      final String anypointUrl = "https://" + matcher.group("baseUri");
      final AnypointAPIHelper anypointAPIHelper = new AnypointAPIHelper(anypointUrl);
      final Settings settings = loadDefaultUserSettings();
      // A null settings object ends the goal without any log line.
      if (settings != null) {
        // Credentials come from the settings server whose id equals the deployment repository id.
        final Server server = settings.getServer(repository.getId());
        if (server != null) {
          getLog().info("Deploying: `" + outputDocs.getAbsolutePath() + "` to : `" + anypointUrl + "`");
          final Server decryptedServer = decrypt(server);
          final String username = decryptedServer.getUsername();
          final String password = decryptedServer.getPassword();
          // Only the returned token is passed to the upload; username and password are not used
          // after this.
          final String token = anypointAPIHelper.login(username, password);
          // Routes the helper's messages into this goal's Maven log at the matching level.
          final Logger logger = new Logger() {

            @Override
            public void logInfo(final String message) {
              getLog().info(message);
            }

            @Override
            public void logWarning(final String message) {
              getLog().warn(message);
            }

            @Override
            public void logError(final String message) {
              getLog().error(message);
            }
          };
          anypointAPIHelper.uploadPortalPages(outputDocs, project.getGroupId(), project.getArtifactId(), project.getVersion(), project.getDescription(), maybeFavicon, token, logger);

          getLog().info("Deployed successful to: `" + anypointUrl + "`");
        } else {
          getLog().warn("Ignoring deploy docs as server was not found");
        }
      }
    } else {
      getLog().warn("Unable to find anypoint url from " + url);
    }
  }

  private Settings loadDefaultUserSettings() {
    return session.getSettings();
  }

  private Server decrypt(Server server) {
    DefaultSettingsDecryptionRequest decryptionRequest = new DefaultSettingsDecryptionRequest(server);
    SettingsDecryptionResult decryptedResult = decrypter.decrypt(decryptionRequest);
    return decryptedResult.getServer();
  }
}
