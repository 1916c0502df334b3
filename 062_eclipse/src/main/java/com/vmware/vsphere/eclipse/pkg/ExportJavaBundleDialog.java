/*
 * Modal dialog that collects the settings for exporting a project as a jar bundle. The constructor
 * reads manifest info from the project's resources directory, and createDialogArea builds a
 * version field plus two radio choices: save a generated jar name under the project, or pick a
 * file through a FileDialog. Each edit or selection calls validate, which enables OK only when the
 * chosen option has the input it needs. okPressed copies the values into a BundleInfo, which
 * getUiBundleInfo returns and which stays null if the dialog is cancelled.
 */
package com.vmware.vsphere.eclipse.pkg;

import com.vmware.vsphere.eclipse.util.EclipseUtil;
import com.vmware.vsphere.eclipse.util.ManifestInfo;
import com.vmware.vsphere.eclipse.util.ManifestUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
 * Dialog for exporting projects as bundles.
 * 
 */
public class ExportJavaBundleDialog extends Dialog {
  /**
   * Platform separator used to join the file-system paths built in okPressed and the browse
   * handler.
   */
  private static final String SEP = System.getProperty("file.separator");
  private static final String RESOURCES_DIR = "/src/main/resources";
  private Text _pluginNameField;
  private Text _versionField;
  private Button _updateRadio;
  private Button _saveRadio;
  private Button _browseButton;
  private Label _saveJarField;
  /**
   * Output path with its last segment removed, relative to the project; for an output path
   * "target/classes" it is "target".
   */
  private String _relativeJarPath;
  /**
   * Regenerated as "<project>-<version>.jar" every time the version text changes.
   */
  private String _jarFileName;
  /**
   * Null until a file is chosen, which keeps OK disabled in browse mode.
   */
  private String _selectedPath; // selected with FileDialog
  private ManifestInfo _manifestInfo;
  private BundleInfo _bundleInfo;
  private IProject _project;
  private String _outputDir;

  /**
   * Constructor
   * 
   * @param shell SWT shell
   * @param project project to export
   * @param outputPath default output directory
   */
  public ExportJavaBundleDialog(Shell shell, IProject project, IPath outputPath) {
    super(shell);
    _project = project;
    _outputDir = outputPath.toOSString();
    _relativeJarPath = outputPath.removeLastSegments(1).toOSString();
    // The manifest version seeds the version field, and manifestFile, when not null, is what the
    // MANIFEST.MF link opens.
    _manifestInfo = ManifestUtil.getInfo(project, RESOURCES_DIR, _outputDir);
  }

  /**
   * Null until OK is pressed, so it stays null after a cancel.
   */
  public BundleInfo getUiBundleInfo() {
    return _bundleInfo;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
   */
  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Export Java Bundle");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite dialogArea = (Composite) super.createDialogArea(parent);
    dialogArea.setLayout(new GridLayout());
    dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    Label top = new Label(dialogArea, SWT.WRAP);
    String projectName = _project.getName();
    top.setText("Export this java project as a jar bundle:");

    Composite group = new Composite(dialogArea, SWT.NULL);
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // Disabled so that okPressed always reads the project name as the plug-in name.
    _pluginNameField = createTextField(group, "Plug-in name:", projectName);
    _pluginNameField.setEnabled(false);

    _versionField = createTextField(group, "Version: ", _manifestInfo.version);

    // Empty label fills the left grid column so the link lines up under the text fields.
    Label label = new Label(group, SWT.NULL);
    label.setText("");

    Link note = new Link(group, SWT.NULL);
    note.setText("(Default value can be set in the project's <a>MANIFEST.MF</a> file)");
    note.addListener(SWT.Selection, new Listener() {

      @Override
      public void handleEvent(Event event) {
        // The link does nothing when no manifest file was found.
        if (_manifestInfo.manifestFile != null) {
          EclipseUtil.openFileEditor(_manifestInfo.manifestFile);
        }
      }
    });

    /* save options */
    Composite row = new Composite(dialogArea, SWT.NULL);
    row.setLayout(new GridLayout(2, false));
    row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Its text is set by updateWarFileName because it shows the version-dependent jar name.
    _updateRadio = new Button(row, SWT.RADIO);
    GridData gd = new GridData();
    gd.verticalIndent = 10;
    _updateRadio.setLayoutData(gd);

    row = new Composite(dialogArea, SWT.NULL);
    row.setLayout(new GridLayout(2, false));
    row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    _saveRadio = new Button(row, SWT.RADIO);
    _saveRadio.setText("Choose a location where to save the .jar file:");
    _browseButton = new Button(row, SWT.PUSH);
    _browseButton.setText("Browse");
    _browseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

    _saveJarField = new Label(row, SWT.WRAP);
    _saveJarField.setText("");

    // Must run after all widgets exist, since both calls touch the radios, the browse button and
    // the path label; the initial state selects the update option.
    updateWarFileName(_manifestInfo.version);
    enableSaveRadio(false);
    _versionField.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        updateWarFileName(_versionField.getText());
        validate();
      }
    });
    _updateRadio.addListener(SWT.Selection, new Listener() {

      @Override
      public void handleEvent(Event event) {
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
        // Browsing starts in the parent of the project's output directory with the generated jar
        // name suggested.
        fd.setFilterPath(_project.getLocation().toOSString() + SEP + _relativeJarPath);
        String[] filterExt = { "*.jar" };
        fd.setFilterExtensions(filterExt);
        fd.setFileName(_jarFileName);
        String path = fd.open();
        if (path != null) {
          // The full path is stored before shortening; shortening affects only the label. Example:
          // a 100-character path shows its first 10 characters, " ... " and its last 60, 75
          // characters in all.
          _selectedPath = path;
          validate();
          if (path.length() > 70) {
            int len = path.length();
            path = path.substring(0, 10) + " ... " + path.substring(len - 60, len);
          }
          _saveJarField.setText(path);
          _saveJarField.pack();
        }
      }
    });

    return dialogArea;
  }

  /**
   * The two radios sit in different composites, so SWT does not group them and this method keeps
   * exactly one selected. The version field is disabled in browse mode, although okPressed still
   * reads its text.
   */
  private void enableSaveRadio(boolean enable) {
    _updateRadio.setSelection(!enable);
    _versionField.setEnabled(!enable);
    _saveRadio.setSelection(enable);
    _browseButton.setEnabled(enable);
    _saveJarField.setVisible(enable);
    if (enable) {
      _saveRadio.setFocus();
    } else {
      _updateRadio.setFocus();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createButtonBar(Composite parent) {
    // getButton(OK_ID) exists only after the button bar has been created, so this is the first
    // point where validate can set the OK state.
    Control buttonBar = super.createButtonBar(parent);
    validate();
    return buttonBar;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    _bundleInfo = new BundleInfo();
    _bundleInfo.setVersion(_versionField.getText());
    _bundleInfo.setPluginName(_pluginNameField.getText());
    String projectDir = _project.getLocation().toOSString();
    _bundleInfo.setOutputDir(projectDir + SEP + _outputDir);

    String jarFilePath = _selectedPath;
    // In update mode the generated path overrides any file chosen earlier with Browse.
    if (_updateRadio.getSelection()) {
      jarFilePath = projectDir + SEP + _relativeJarPath + SEP + _jarFileName;
    }
    _bundleInfo.setFilePath(jarFilePath);
    super.okPressed();
  }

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
    // Example: project "foo" and version "1.0.0" give "foo-1.0.0.jar". The radio and its parent
    // are packed so the layout fits the new text length.
    _jarFileName = _project.getName() + "-" + version + ".jar";
    final String updatePath = _project.getName() + SEP + _relativeJarPath;
    _updateRadio.setText("Save " + _jarFileName + " in " + updatePath);
    _updateRadio.pack();
    _updateRadio.getParent().pack();
  }

  private void validate() {
    // Update mode needs a non-empty version; browse mode needs a chosen path and does not check
    // the version.
    boolean enable = (_updateRadio.getSelection() && _versionField.getText().length() > 0)
        || (_saveRadio.getSelection() && _selectedPath != null);
    getButton(IDialogConstants.OK_ID).setEnabled(enable);
  }
}
