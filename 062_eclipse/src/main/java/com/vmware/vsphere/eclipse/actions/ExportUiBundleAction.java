/*
 * Exports a built Flex project as an OSGi UI bundle with the same export-bundle.xml script that
 * the Java export uses. Instead of asking JDT, it expects the build output at the fixed
 * project-relative folder war/target/<project>-war. It checks for the manifest there, collects
 * details through ExportUiBundleDialog and runs the script through runAction with the chosen base
 * directory and destination file.
 */
package com.vmware.vsphere.eclipse.actions;

import com.vmware.vsphere.eclipse.pkg.BundleInfo;
import com.vmware.vsphere.eclipse.pkg.ExportUiBundleDialog;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;

public class ExportUiBundleAction extends AbstractPluginAction {

   private static final String SEP = System.getProperty("file.separator");

   @Override
   public void run(IAction action) {
      IProject project = getSelectedProject();
      if (project == null) {
         return;
      }

      // Project-relative build output folder; for a project named ui on Unix this is
      // war/target/ui-war.
      String outputDir = "war" + SEP + "target" + SEP + project.getName() + "-war";
      String manifestFullPath = project.getLocation().toOSString() + SEP + outputDir + "/META-INF/MANIFEST.MF";
      File manifest = new File(manifestFullPath);
      if (!manifest.exists()) {
         MessageDialog.openError(getShell(), "Error", "Cannot export the UI bundle for this Flex project because it is not built yet or the MANIFEST file is missing at: " + manifestFullPath);
         return;
      }

      // The dialog receives the relative folder. The baseDir passed to Ant comes from whatever
      // BundleInfo returns afterwards.
      ExportUiBundleDialog dialog = new ExportUiBundleDialog(getShell(), project, outputDir);
      dialog.create();
      dialog.getShell().setSize(450, 260);
      // Cancel ends the action without running Ant.
      if (dialog.open() != Dialog.OK) {
         return;
      }

      BundleInfo info = dialog.getUiBundleInfo();
      String[] params = {
            "-DbaseDir=" + info.getOutputDir(),
            "-DdestFile=" + info.getFilePath()
      };
      runAction(params, "Saving war file for " + info.getPluginName() + "...");

      // Runs after runAction returns, whether or not the Ant run succeeded.
      System.out.println("Bundle created in " + info.getFilePath());
   }

   @Override
   public boolean isActionEnabled(IProject proj) throws CoreException {
      // Enabled only for projects that have both the OSGi bundle nature and the Flex nature.
      if (proj.hasNature(AbstractPluginAction.OSGI_NATURE) &&
          proj.hasNature(AbstractPluginAction.FLEX_NATURE))
      {
         return true;
      }
      return false;
   }

   @Override
   public String getBuildFileUri() {
      return "scripts/export-bundle.xml";
   }
}
