package org.mule.weave.extension.plugin.common;

import java.io.File;
import java.util.List;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureBuilder;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.api.component.structure.WeaveRootKind;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.lsp.utils.WeaveDirectoryUtils;

/**
 * One module: `src/main/dw` as its sources when the folder has one, else the folder itself; `src/test/dwtest`
 * as its tests when there.
 */
public class DefaultProjectStructureComponent implements WeaveProjectStructureComponent {

    @Override
    public WeaveProjectStructure structure(ProjectMetadata metadata) {
        File home = metadata.home();
        File mainSources = new File(home, "src" + File.separator + "main" + File.separator + "dw");
        WeaveProjectStructureBuilder builder = WeaveProjectStructure.builder();
        WeaveProjectStructureBuilder.ModuleStructureBuilder module = builder.addModule().withName(home.getName()).withFolder(home);
        module.addRoot().addSources(List.of(mainSources.isDirectory() ? mainSources : home)).withKind(WeaveRootKind.MAIN);
        File testSources = new File(home, "src" + File.separator + "test" + File.separator + WeaveDirectoryUtils.DWTest_FOLDER());
        if (testSources.isDirectory()) {
            module.addRoot().addSources(List.of(testSources)).withKind(WeaveRootKind.TEST);
        }
        return builder.build();
    }

    /**
     * The structure is read from the folder each time, so there is nothing to reload.
     */
    @Override
    public void reload() {
    }
}
