/*
 * Collects a bundle version and a destination for an exported war file, and returns them as a
 * BundleInfo. The constructor reads the manifest defaults and records whether the project's
 * plugin-packages/<project>/plugins directory exists. That flag decides which of the two radio
 * options is available. createDialogArea builds the widgets and wires their listeners.
 * createButtonBar runs the first validate, because validate needs the OK button. _warFileName is
 * rebuilt on each version edit and _selectedPath is set by Browse. okPressed combines the two into
 * the result, which stays null when the dialog is cancelled.
 */
package com.vmware.vsphere.eclipse.pkg;

import com.vmware.vsphere.eclipse.util.EclipseUtil;
import com.vmware.vsphere.eclipse.util.ManifestInfo;
import com.vmware.vsphere.eclipse.util.ManifestUtil;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard to pick up plug-in name and version and select what to do with the
 * output war bundle file.
 */
public class ExportUiBundleDialog extends Dialog {
   /**
    * Project-relative web app folder handed to ManifestUtil.getInfo when the manifest defaults are
    * read.
    */
   private static final String WEBAPP_DIR = "war/src/main/webapp";
   /**
    * Platform separator used to join every path here, so built paths use backslashes on Windows
    * and slashes elsewhere.
    */
   private static final String SEP = System.getProperty("file.separator");

   /* UI elements */
   private Text _pluginNameField;
   private Text _versionField;
   private Button _updateRadio;
   private Button _saveRadio;
   private Button _browseButton;
   private Label _saveWarField;

   /**
    * Path from the project root to the plugins folder, for example plugin-packages/ui/plugins for
    * a project named ui on Unix.
    */
   private String _relativeWarPath;
   /**
    * Rebuilt from the version by updateWarFileName; used as the default name in Browse and as the
    * target name in update mode.
    */
   private String _warFileName;
   /**
    * Absolute path picked in Browse; it stays null until a file is chosen, which keeps OK disabled
    * in save mode.
    */
   private String _selectedPath;
   private ManifestInfo _manifestInfo;
   private BundleInfo _bundleInfo;
   /**
    * Checked once in the constructor; a folder created while the dialog is open is not noticed.
    */
   private boolean _hasPluginsDir;

   /* Current project and other parameters */
   private IProject _project;
   private String _outputDir;

   /**
    * Wizard capturing input to export an UI bundle.
    *
    * @param shell parent shell
    * @param project project being exported
    */
   public ExportUiBundleDialog(Shell shell, IProject project, String outputDir) {
      super(shell);

      _project   = project;
      _outputDir = outputDir;
      // Supplies the default version and the manifest file that the link opens.
      _manifestInfo = ManifestUtil.getInfo(project, WEBAPP_DIR, outputDir);

      _relativeWarPath = "plugin-packages" + SEP + project.getName() + SEP + "plugins";
      String path = _project.getLocation().toOSString() + SEP + _relativeWarPath;
      // isDirectory is false both when the path is missing and when it names a plain file.
      _hasPluginsDir = new File(path).isDirectory();
   }

   /**
    * Gets the data collected by this dialog.
    *
    * @return a bundle information object or null if the dialog
    *    was cancelled.
    */
   public BundleInfo getUiBundleInfo() {
      return _bundleInfo;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Export UI Plug-in Bundle");
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite dialogArea = (Composite) super.createDialogArea(parent);

      dialogArea.setLayout(new GridLayout());
      dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      /* Title label */
      Label top = new Label(dialogArea, SWT.WRAP);
      String projectName = _project.getName();
      top.setText("Export this plug-in as a war bundle:");

      /* Data input group */
      Composite group = new Composite(dialogArea, SWT.NONE);
      group.setLayout(new GridLayout(2, false));
      group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      _pluginNameField = createTextField(group, "Plug-in name:", projectName);
      // Disabled, so the plug-in name returned always equals the project name.
      _pluginNameField.setEnabled(false);

      _versionField    = createTextField(group, "Version: ", _manifestInfo.version);

      // Empty filler for the first column of the two-column grid, so the link lines up under the
      // text fields.
      Label label = new Label(group, SWT.NONE);
      label.setText("");

      {
         Link link = new Link(group, SWT.NONE);
         link.setText("(Default value can be set in the project's <a>MANIFEST.MF</a> file)");
         link.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
               // The link does nothing when no manifest file was found.
               if (_manifestInfo.manifestFile != null) {
                  EclipseUtil.openFileEditor(_manifestInfo.manifestFile);
               }
            }
         });
      }

      /* Update war file group */
      {
         Composite row = new Composite(dialogArea, SWT.NONE);
         row.setLayout(new GridLayout(2, false));
         row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

         // No text here; updateWarFileName sets the label later, once the version is known.
         _updateRadio = new Button(row, SWT.RADIO);
         GridData gd = new GridData();
         gd.verticalIndent = 10;
         _updateRadio.setLayoutData(gd);

         Link helpLink = new Link(row, SWT.NONE);
         gd = new GridData();
         gd.verticalIndent = 10;
         helpLink.setLayoutData(gd);
         helpLink.setText("<a>help</a>");
         helpLink.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
               // The wording depends on _hasPluginsDir, which also decides whether this radio is
               // enabled.
               String message =
                  _hasPluginsDir ?
                     "This option lets you update the .war file in " +
                        _relativeWarPath + " that was " +
                        "created initially with 'Package vSphere plug-in'." :
                     "This option is not available because the project's directory " +
                        "used by default (" + _relativeWarPath + ") doesn't " +
                        "exist yet. Use the menu command " +
                        "'Package vSphere plug-in' to create it.";
               MessageDialog.openInformation(getShell(), "Help on default location", message);
            }
         });
      }

      /* Save war file to group */
      {
         Composite row = new Composite(dialogArea, SWT.NONE);
         row.setLayout(new GridLayout(2, false));
         row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

         _saveRadio = new Button(row, SWT.RADIO);
         _saveRadio.setText("Choose a location where to save the .war file:");

         _browseButton = new Button(row, SWT.PUSH);
         _browseButton.setText("Browse");
         _browseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

         _saveWarField = new Label(row, SWT.WRAP);
         _saveWarField.setText("");      }

      // Must run after _updateRadio exists, because it writes that button's label.
      updateWarFileName(_manifestInfo.version);
      _updateRadio.setEnabled(_hasPluginsDir);
      // With a plugins folder, update mode is preselected; without one, save mode is selected and
      // the update radio stays disabled.
      enableSaveRadio(! _hasPluginsDir);

      // ----- Listeners ----- //

      _versionField.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
             // Keeps the file name and the update radio label in step with each keystroke in the
             // version field.
             updateWarFileName(_versionField.getText());
             validate();
         }
      });

      _updateRadio.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            // The radios sit in different composites, so SWT does not make them exclusive;
            // enableSaveRadio sets both selections explicitly.
            enableSaveRadio(false);
            validate();
         }
      });

      _saveRadio.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            enableSaveRadio(true);
            validate();
         }
      });

      _browseButton.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
            fd.setText("Save");
            fd.setFilterPath(_project.getLocation().toOSString() + SEP + _relativeWarPath);
            String[] filterExt = { "*.war" };
            fd.setFilterExtensions(filterExt);
            fd.setFileName(_warFileName);
            // open returns null when the user cancels, which leaves the previous choice untouched.
            String path = fd.open();

            if (path != null) {
               // The full path is stored before it is shortened; only the label shows the
               // shortened form.
               _selectedPath = path;
               validate();
               // For a 100-character path, the label shows the first 10 characters, " ... ", and
               // the last 60 characters, 75 characters in all.
               if (path.length() > 70) {
                  int len = path.length();
                  path = path.substring(0, 10) + " ... " + path.substring(len - 60, len);
               }
               _saveWarField.setText(path);
               // Resizes the label to fit the new text.
               _saveWarField.pack();
            }
         }
      });

      return dialogArea;
   }


   /**
    * Switches between update mode (false) and save mode (true), setting both radios because they
    * are not grouped by SWT. The version field is editable only in update mode.
    */
   private void enableSaveRadio(boolean enable) {
      _updateRadio.setSelection(!enable);
      _versionField.setEnabled(!enable);
      _saveRadio.setSelection(enable);
      _browseButton.setEnabled(enable);
      _saveWarField.setVisible(enable);
      if (enable) {
         _saveRadio.setFocus();
      } else {
         _updateRadio.setFocus();
      }
   }

   @Override
   protected Control createButtonBar(Composite parent) {
      Control buttonBar = super.createButtonBar(parent);
      // validate calls getButton(OK_ID), so it must wait until super.createButtonBar has created
      // the buttons.
      validate();
      return buttonBar;
   }

   @Override
   protected void okPressed() {
      /* Setup return data for this wizard */
      _bundleInfo = new BundleInfo();
      _bundleInfo.setVersion(_versionField.getText());
      _bundleInfo.setPluginName(_pluginNameField.getText());

      String projectDir = _project.getLocation().toOSString();
      // _outputDir is taken as relative to the project location.
      _bundleInfo.setOutputDir(projectDir + SEP + _outputDir);
      String warFilePath = _selectedPath;
      // In update mode the browsed path is ignored. For project ui and version 1.0 the target is
      // <project>/plugin-packages/ui/plugins/ui-war-1.0.war.
      if (_updateRadio.getSelection()) {
         warFilePath = _project.getLocation().toOSString() + SEP + _relativeWarPath
            + SEP + _warFileName;
      }
      _bundleInfo.setFilePath(warFilePath);
      // Closes the dialog with the OK return code once _bundleInfo is filled.
      super.okPressed();
   }

   /**
    * Adds a label and a bordered text field as one row of the two-column grid. The value is set
    * before the listener is attached, so no validate runs before the OK button exists.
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

   private void updateWarFileName(String version) {
      // For project ui and version 1.0 this gives ui-war-1.0.war; an empty version gives
      // ui-war-.war.
      _warFileName = _project.getName() + "-war-" + version + ".war";
      String updatePath = _project.getName() + SEP + _relativeWarPath;
      _updateRadio.setText("Save " + _warFileName + " in " + updatePath);
      // Packing the button and its row keeps a longer label from being clipped.
      _updateRadio.pack();
      _updateRadio.getParent().pack();
   }

   /**
    * Validates all user input. Package button bar is enabled if all data
    * is valid, otherwise it is disabled.
    */
   private void validate() {
      // Update mode needs a non-empty version, and save mode needs a browsed path. The version is
      // not checked in save mode.
      boolean enable = (_updateRadio.getSelection() && _versionField.getText().length() > 0) ||
                  (_saveRadio.getSelection() && _selectedPath != null);
      getButton(IDialogConstants.OK_ID).setEnabled(enable);
   }
}
