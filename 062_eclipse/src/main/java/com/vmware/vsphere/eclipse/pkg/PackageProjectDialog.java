/*
 * Collects the package id, version, description and vendor, plus an optional Java service project,
 * and returns them as a PackagePluginInfo. The constructor reads manifest defaults, and
 * createDialogArea fills the fields from them and from the project's description comment. A combo
 * lists open workspace projects that have both the OSGi bundle and Java natures. OK is enabled
 * only when the package id and the version are non-empty. okPressed resolves the service's build
 * output folder and requires a built manifest there. On failure it shows an error and keeps the
 * dialog open. On success it saves the description back to the project.
 */
package com.vmware.vsphere.eclipse.pkg;

import com.vmware.vsphere.eclipse.util.EclipseUtil;
import com.vmware.vsphere.eclipse.util.ManifestInfo;
import com.vmware.vsphere.eclipse.util.ManifestUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard to package a vSphere plug-in from an Eclipse project.
 */
public class PackageProjectDialog extends Dialog {
   /**
    * The leading spaces make this sort ahead of names starting with letters or digits, so
    * select(0) picks it after sorting.
    */
   private static final String NAME_NONE     = "  None";
   /**
    * Nature id a project must have, along with JAVA_NATURE, to appear in the Java service combo.
    */
   private static final String OSGI_NATURE   = "com.springsource.server.ide.facet.core.bundlenature";
   private static final String JAVA_NATURE   = "org.eclipse.jdt.core.javanature";
   private static final String WEBAPP_DIR    = "war/src/main/webapp";
   private static final String SEP           = System.getProperty("file.separator");

   /* UI elements */
   private Text _packageIdField;
   private Text _pluginNameField;
   private Text _versionField;
   private Text _descriptionField;
   private Text _vendorField;
   private Combo _projectsCombo;

   /**
    * Null until okPressed succeeds; it is reset to null when the service checks fail.
    */
   private PackagePluginInfo _packagePluginInfo;

   /* Current project */
   private IProject _project;
   private String _outputDir;

   private ManifestInfo _manifestInfo;


   /**
    * Wizard capturing input to package plug-in from an Eclipse project.
    *
    * @param shell parent shell
    * @param project project being exported
    */
   public PackageProjectDialog(Shell shell, IProject project, String outputDir) {
      super(shell);

      _project = project;
      _outputDir = outputDir;
      _manifestInfo = ManifestUtil.getInfo(project, WEBAPP_DIR, outputDir);
   }

   /**
    * Gets the data collected by this dialog.
    *
    * @return a package info object or null if the dialog was cancelled.
    */
   public PackagePluginInfo getPackagePluginInfo() {
      return _packagePluginInfo;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Package vSphere Plug-in");
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite dialogArea = (Composite) super.createDialogArea(parent);

      dialogArea.setLayout(new GridLayout());
      dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      /* Title label */
      Label top = new Label(dialogArea, SWT.WRAP);
      String projectName = _project.getName();
      top.setText("Enter the information to package your UI plug-in. This will generate a folder \n" +
                  "'plugin-packages/" + projectName +
                  "' containing the UI bundle and the optional Java bundle.");

      /* data capture group */
      Composite group = new Composite(dialogArea, SWT.NONE);
      group.setLayout(new GridLayout(2, false));
      group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      // Stays empty when the project description cannot be read.
      String description = "";
      try {
         description = _project.getDescription().getComment();
      } catch (CoreException e1) {
      }

      _pluginNameField = createTextField(group, "Plug-in name:", projectName);
      // Disabled, so the plug-in name always matches the project name.
      _pluginNameField.setEnabled(false);

      // The fields marked (*) take their defaults from the manifest info read in the constructor.
      _packageIdField  = createTextField(group, "Package id (*): ", _manifestInfo.symbolicName);
      _versionField    = createTextField(group, "Version (*): ", _manifestInfo.version);
      _descriptionField= createTextField(group, "Description:", description);
      _vendorField     = createTextField(group, "Vendor (*): ", _manifestInfo.vendor);

      {
         Label label = new Label(group, SWT.NONE);
         label.setText("");
         Link link = new Link(group, SWT.NONE);
         link.setText("(*) Default value is read from the project's <a>MANIFEST.MF</a> file.");
         link.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
               // When no manifest was found, an error is shown instead of opening an editor.
               if (_manifestInfo.manifestFile == null) {
                  MessageDialog.openError(getShell(), "Error", "Could not find " + WEBAPP_DIR + "/META-INF/MANIFEST.MF");
               } else {
                  EclipseUtil.openFileEditor(_manifestInfo.manifestFile);
               }
            }
         });
      }

      /* Java implementation group */
      {
         Label label = new Label(group, SWT.NONE);
         label.setText("Java service: ");
         GridData gd = new GridData();
         gd.verticalIndent = 10;
         label.setLayoutData(gd);

         _projectsCombo = new Combo(group, SWT.READ_ONLY);
         _projectsCombo.setItems(getJavaBundleProjects());
         // After the sort, index 0 is normally the None entry, so no service is chosen by default.
         _projectsCombo.select(0);
         gd = new GridData();
         gd.verticalIndent = 10;
         _projectsCombo.setLayoutData(gd);

         label = new Label(group, SWT.NONE);
         label.setText("(optional)");
      }

      return dialogArea;
   }


   /**
    * Returns the names of all open projects in this workspace that are both
    * OSGi bundles and Java projects, together with a 'None' item, sorted
    * alphabetically.
    *
    * @return java bundle project names
    */
   private String[] getJavaBundleProjects() {
      // getProjects also returns closed projects. The isOpen check comes first because hasNature
      // throws on a closed project, and && stops before that call.
      IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
      ArrayList<String> nameList = new ArrayList<String>();
      nameList.add(NAME_NONE);

      for(int i = 0; i < allProjects.length; i++) {
         try {
            IProject proj = allProjects[i];
            if (proj.isOpen() && proj.hasNature(OSGI_NATURE) && proj.hasNature(JAVA_NATURE)) {
               nameList.add(proj.getName());
            }
         } catch(CoreException e) {
            // Ignore
         }
      }

      String[] names = nameList.toArray(new String[0]);
      // Strings sort by their character codes, so the order is case-sensitive, with uppercase
      // before lowercase.
      Arrays.sort(names);
      return names;
   }

   @Override
   protected Control createButtonBar(Composite parent) {
      Control buttonBar = super.createButtonBar(parent);
      // validate uses getButton(OK_ID), so it runs only after super.createButtonBar has created
      // the button.
      validate();
      return buttonBar;
   }

   @Override
   protected void okPressed() {
      /* Setup return data for this wizard */
      _packagePluginInfo = new PackagePluginInfo();
      _packagePluginInfo.setPackageId(_packageIdField.getText());
      _packagePluginInfo.setVersion(_versionField.getText());
      _packagePluginInfo.setPluginName(_pluginNameField.getText());
      _packagePluginInfo.setDescription(_descriptionField.getText());
      _packagePluginInfo.setVendor(_vendorField.getText());

      // For example, a project at /ws/ui with _outputDir plugin-packages/ui gives
      // /ws/ui/plugin-packages/ui on Unix.
      String outputDir = _project.getLocation().toOSString() + SEP + _outputDir;
      _packagePluginInfo.setOutputDir(outputDir);

      /* If a Java project is selected, capture service name and directory into the data object */
      _packagePluginInfo.setServiceName("");
      // The combo is read-only and had index 0 selected, so there is always a selection here.
      String javaProjectName = _projectsCombo.getItem(_projectsCombo.getSelectionIndex());
      if (! NAME_NONE.equals(javaProjectName)) {
         IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(javaProjectName);
         IJavaProject javaProject = JavaCore.create(project);
         IPath outputPath = null;
         try {
            // The output location is workspace-relative, for example /svc/bin. Dropping the first
            // segment gives bin, which is then joined to the project's file system location.
            outputPath = javaProject.getOutputLocation();
            outputPath = outputPath.removeFirstSegments(1); // remove /Project
         } catch (JavaModelException e) {
            MessageDialog.openError(getShell(), "Error", e.getMessage());
            // Clearing the result and returning before super.okPressed keeps the dialog open so
            // another project can be chosen.
            _packagePluginInfo = null;
            return;
         }

         // For project svc at /ws/svc with output bin, this checks
         // /ws/svc/bin/META-INF/MANIFEST.MF.
         String manifestFullPath = project.getLocation().toOSString() + SEP + outputPath.toOSString() +
                                  "/META-INF/MANIFEST.MF";
         if (! new File(manifestFullPath).exists()) {
            MessageDialog.openError(getShell(), "Error",
               "Cannot use the selected java project because is not" +
               "built yet or the MANIFEST file is missing at: " + manifestFullPath);
            _packagePluginInfo = null;
            return;
         }

         _packagePluginInfo.setServiceName(project.getName());
         // The service directory is the absolute build output folder, the one whose META-INF
         // manifest was just checked.
         String serviceDir = project.getLocation().toOSString() + SEP + outputPath.toOSString();
         _packagePluginInfo.setServiceDir(serviceDir);
      }

      /* Persist description field if changed */
      try {
         // Writes the description comment back even when it has not changed. A failure here is
         // ignored, so it never stops the dialog from closing.
         IProjectDescription desc = _project.getDescription();
         desc.setComment(_descriptionField.getText());
         _project.setDescription(desc, null);
      } catch (CoreException e) {
      }

      super.okPressed();
   }

   /**
    * Adds a label and a bordered text field as one row of the two-column grid. The value is set
    * before the listener is attached, so validate does not run before the OK button exists.
    */
   private Text createTextField(Composite parent, String labelStr, String value) {
      Label label = new Label(parent, SWT.NONE);
      label.setText(labelStr);
      label.setFont(parent.getFont());

      Text text = new Text(parent, SWT.BORDER);
      text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      text.setFont(parent.getFont());
      text.setText(value);
      text.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
             validate();
         }
      });

      return text;
   }

   /**
    * Validates all user input. Package button bar is enabled if all data
    * is valid, otherwise it is disabled.
    */
   private void validate() {
      // Only the package id and the version are required here; the vendor and the description may
      // be empty.
      boolean enable = _packageIdField.getText().length() > 0 &&
                       _versionField.getText().length() > 0;
      getButton(IDialogConstants.OK_ID).setEnabled(enable);
   }
}
