/*
 * Packages a built Flex OSGi project as a plug-in package with the package-plugin.xml Ant script.
 * Like the UI export, it checks for the manifest under war/target/<project>-war and stops with an
 * error if the manifest is missing. PackageProjectDialog collects the package metadata. The
 * template directory scripts/resources/plugin-packages is resolved next, and ten Ant properties
 * are passed through runAction.
 */
package com.vmware.vsphere.eclipse.actions;

import com.vmware.vsphere.eclipse.pkg.PackagePluginInfo;
import com.vmware.vsphere.eclipse.pkg.PackageProjectDialog;
import com.vmware.vsphere.eclipse.util.EclipseUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;

public class PackagePluginAction extends AbstractPluginAction {

   private static final String SEP = System.getProperty("file.separator");

   @Override
   public void run(IAction action) {
      IProject project = getSelectedProject();
      if (project == null) {
         return;
      }

      String outputDir = "war" + SEP + "target" + SEP + project.getName() + "-war";
      String manifestFullPath = project.getLocation().toOSString() + SEP + outputDir + "/META-INF/MANIFEST.MF";
      File manifest = new File(manifestFullPath);
      if (!manifest.exists()) {
         MessageDialog.openError(getShell(), "Error", "Cannot package this Flex project because it is not built yet or the MANIFEST file is missing at: " + manifestFullPath);
         return;
      }

      PackageProjectDialog dialog = new PackageProjectDialog(getShell(), project, outputDir);
      dialog.create();
      // The dialog is sized larger than the export dialogs, presumably to fit its extra fields.
      dialog.getShell().setSize(430, 300);
      if (dialog.open() != Dialog.OK) {
         return;
      }

      PackagePluginInfo info = dialog.getPackagePluginInfo();

      String pluginPackagesDir = null;
      try {
         // Resolved with EclipseUtil.getFilePath, as the build script is. An IOException stops the
         // action before Ant runs.
         pluginPackagesDir = EclipseUtil.getFilePath("scripts/resources/plugin-packages").toOSString();
      } catch (IOException e) {
         MessageDialog.openError(getShell(), "Error", "Missing scripts/resources/plugin-packages");
         return;
      }

      // Each entry becomes an Ant property. Values are joined without quoting, so a null getter
      // result becomes the literal text null.
      String[] params = {
            "-DprojectDir=" + getProjectLocation(),
            "-DpluginPackagesDir=" + pluginPackagesDir,
            "-DpluginName=" + info.getPluginName(),
            "-DpackageName=" + info.getPackageId(),
            "-Dversion=" + info.getVersion(),
            "-Ddescription=" + info.getDescription(),
            "-Dvendor=" + info.getVendor(),
            "-DbaseDir=" + info.getOutputDir(),
            "-DserviceName=" + info.getServiceName(),
            "-DserviceDir=" + info.getServiceDir()
      };
      runAction(params, "Packaging plug-in " + info.getPluginName() + "...");

      // This path is built from the project location, not reported by Ant, and the line runs
      // whether or not the Ant run succeeded.
      System.out.println("Package created in " + getProjectLocation() + "/plugin-packages");
   }

   @Override
   public boolean isActionEnabled(IProject proj) throws CoreException {
      // Same eligibility as the UI export: both the OSGi bundle nature and the Flex nature are
      // required.
      if (proj.hasNature(AbstractPluginAction.OSGI_NATURE) &&
          proj.hasNature(AbstractPluginAction.FLEX_NATURE))
      {
         return true;
      }
      return false;
   }

   @Override
   public String getBuildFileUri() {
      return "scripts/package-plugin.xml";
   }
}
