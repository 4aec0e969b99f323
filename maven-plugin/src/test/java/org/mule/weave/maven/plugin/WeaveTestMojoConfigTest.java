/*
 * Checks that the runner env-var file set on WeaveTestMojoConfig comes back with the expected
 * path, and that a null file stays null.
 */
package org.mule.weave.maven.plugin;

import java.io.File;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.mule.weave.maven.plugin.helper.OSHelper;

public class WeaveTestMojoConfigTest {

  @Test
  public void withEnvVarFile() {
    final WeaveTestMojoConfig mojoConfig = new WeaveTestMojoConfig();
    mojoConfig.setRunnerEnvVarFile(new File("/tmp/test.txt"));
    // java.io.File rewrites separators to the platform's own, so on Windows "/tmp/test.txt" reads
    // back as "\tmp\test.txt".
    if (OSHelper.isWindowsOS()) {
      MatcherAssert.assertThat(mojoConfig.getRunnerEnvVarFile().getPath(), CoreMatchers.is("\\tmp\\test.txt"));
    } else {
      MatcherAssert.assertThat(mojoConfig.getRunnerEnvVarFile().getPath(), CoreMatchers.is("/tmp/test.txt"));
    }
  }

  @Test
  public void withoutEnvVarFile() {
    final WeaveTestMojoConfig mojoConfig = new WeaveTestMojoConfig();
    mojoConfig.setRunnerEnvVarFile(null);
    // The result of toString() is ignored. The call only checks that building the text copes with
    // a null env-var file without throwing.
    mojoConfig.toString();
    MatcherAssert.assertThat(mojoConfig.getRunnerEnvVarFile(), CoreMatchers.is(CoreMatchers.nullValue()));
  }
}
