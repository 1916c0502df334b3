/*
 * Exports an OSGi Java project's compiled output with the export-bundle.xml Ant script. It finds
 * the JDT output folder and confirms that a built MANIFEST.MF exists there. It then asks the user
 * for details in ExportJavaBundleDialog and passes the chosen base directory and destination file
 * to the script through runAction.
 */
package com.vmware.vsphere.eclipse.actions;

import com.vmware.vsphere.eclipse.pkg.BundleInfo;
import com.vmware.vsphere.eclipse.pkg.ExportJavaBundleDialog;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;

public class ExportJavaBundleAction extends AbstractPluginAction {

   private static final String SEP = System.getProperty("file.separator");

   @Override
   public void run(IAction action) {
      IProject project = getSelectedProject();
      if (project == null) {
         return;
      }

      // The Java nature is guaranteed by isActionEnabled, so the project can be viewed as a Java
      // model element.
      IJavaProject javaProject = JavaCore.create(project);
      IPath outputPath = null;
      try {
         outputPath = javaProject.getOutputLocation();
         // The output location is workspace-relative, with the project name as its first segment.
         // Dropping that segment gives a project-relative path; for example, /demo/bin becomes
         // bin.
         outputPath = outputPath.removeFirstSegments(1);
      } catch (JavaModelException e) {
         MessageDialog.openError(getShell(), "Error", e.getMessage());
         return;
      }
      // Mixes the platform separator with forward slashes. java.io.File accepts both on Windows.
      String manifestFullPath = project.getLocation().toOSString() + SEP + outputPath.toOSString() + "/META-INF/MANIFEST.MF";
      File manifest = new File(manifestFullPath);
      if (!manifest.exists()) {
         MessageDialog.openError(getShell(), "Error", "Cannot export the java bundle for this project because it is not built yet or the MANIFEST file is missing at: " + manifestFullPath);
         return;
      }

      ExportJavaBundleDialog dialog = new ExportJavaBundleDialog(getShell(), project, outputPath);
      dialog.create();
      dialog.getShell().setSize(450, 260);
      // Cancelling or closing the dialog ends the action without running Ant.
      if (dialog.open() != Dialog.OK) {
         return;
      }

      BundleInfo info = dialog.getUiBundleInfo();
      String[] params = {
            "-DbaseDir=" + info.getOutputDir(),
            "-DdestFile=" + info.getFilePath()
      };
      runAction(params, "Saving war file for " + info.getPluginName() + "...");

      // runAction returns once its dialog closes, whatever the Ant outcome, so this line runs in
      // every case.
      System.out.println("Bundle created in " + info.getFilePath());
   }

   @Override
   public boolean isActionEnabled(IProject proj) throws CoreException {
      // Requires both the OSGi bundle nature and the Java nature.
      if (proj.hasNature(AbstractPluginAction.OSGI_NATURE) &&
          proj.hasNature(AbstractPluginAction.JAVA_NATURE))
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
