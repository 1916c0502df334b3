/*
 * Extends the standard new-project wizard page with extra naming fields for a plug-in project: a
 * module or service name, a package, and, for Flex projects, a view and a mediator name. By
 * default these names are derived from the project name; a checkbox lets the user type their own,
 * and the user's last entries are kept so they can be restored. Each name change runs character
 * checks, then nameHasChanged and updateStatus, which decide the page message and completeness
 * through the overridden validatePage. createControl must run before the name getters return real
 * text; until then they return empty values.
 */
package com.vmware.vsphere.eclipse.project;

import java.lang.reflect.Field;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class NewPluginCreationPage extends WizardNewProjectCreationPage {
   /**
    * Compile-time switches: the generate-view checkbox and the use-defaults checkbox are only
    * created when these are true, and later code reads _useDefaultNamesButton without a null
    * check.
    */
   private static final boolean generateViewEnabled = true;
   private static final boolean useDefaultNamesEnabled = true;

   /**
    * Prefix for derived package names; a project named "my-app" gives the package defaultPackage +
    * ".myapp".
    */
   private static final String defaultPackage = "com.mycompany";

   /**
    * Fixed by the constructor; the two flags below are derived from it, so an HTML project has
    * both flags false.
    */
   private ProjectType _projectType;
   private boolean _isFlexProject;
   private boolean _isJavaProject;

   private Button _generateViewButton;
   private Button _useDefaultNamesButton;
   private Text _moduleNameField;
   private Text _packageNameField;
   private Text _viewNameField;
   private Text _mediatorNameField;

   /**
    * The user's own entries, saved when "Use default names" is checked and written back when it is
    * unchecked; each is null until the box has been checked at least once.
    */
   private String _oldModuleName;
   private String _oldPackageName;
   private String _oldViewName;
   private String _oldMediatorName;

   public enum ProjectType {
      FLEX,
      JAVA,
      HTML
   };

   /**
    * Only stores the project type; no widgets exist until createControl runs.
    */
   public NewPluginCreationPage(String pageName, ProjectType projectType) {
      super(pageName);

      _projectType = projectType;
      _isFlexProject = projectType == ProjectType.FLEX;
      _isJavaProject = projectType == ProjectType.JAVA;
   }

   /**
    * The four name getters return "" before createControl has built the fields.
    */
   public String getModuleName() {
      if (_moduleNameField == null) {
         return "";
      }
      return _moduleNameField.getText();
   }

   public String getPackageName() {
      if (_packageNameField == null) {
         return "";
      }
      return _packageNameField.getText();
   }

   public String getViewName() {
      if (_viewNameField == null) {
         return "";
      }
      return _viewNameField.getText();
   }

   public String getMediatorName() {
      if (_mediatorNameField == null) {
         return "";
      }
      return _mediatorNameField.getText();
   }

   /**
    * False for non-Flex projects, where the checkbox is never created, so validatePage then only
    * requires a module name.
    */
   public boolean isGenerateView() {
      if (_generateViewButton == null) {
         return false;
      }

      return _generateViewButton.getSelection();
   }

   @Override
   public void createControl(Composite parent) {
      // Create the standard initial wizard page
      super.createControl(parent);

      // Also need to create the additional controls
      final Composite container = (Composite)getControl();

      // Listen to project name changing - this can affect our name fields. The name field is
      // package-private in the platform's page, so it is reached by reflection.
      Text projectNameField;
      try {
         Field field = WizardNewProjectCreationPage.class.getDeclaredField("projectNameField");
         field.setAccessible(true);
         projectNameField = (Text) field.get(this);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
      // Added after the platform page's own listener, so it runs second on each project-name edit.
      projectNameField.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
            // The page's own name listener, added first, has already moved the default location.
            // Default names are regenerated before validatePage, so validation sees names that
            // follow the new project name.
            setNamesForSelection();

            boolean valid = validatePage();
            setPageComplete(valid);
         }
      });

      // Create a grid layout with 2 columns
      Composite group = new Composite(container, SWT.NONE);
      // The nested composite uses two columns, one for labels and one for text fields; the
      // checkboxes span both columns.
      group.setLayout(new GridLayout(2, false));
      group.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

      // Add button to indicate that we're following project name for defaults
      if (useDefaultNamesEnabled) {
         createUseDefaultNamesButton(parent, group);
      }

      // Add other controls
      createModuleNameField(parent, group);
      if (_isFlexProject && generateViewEnabled) {
         createGenerateViewButton(parent, group);
      }
      // For non-Flex projects the view and mediator calls return hidden placeholder fields, so
      // later setText and setEnabled calls still find a non-null widget.
      _packageNameField = createViewNameField(parent, group, "Pac&kage name:", true);
      _viewNameField = createViewNameField(parent, group, "&View name:", false);
      _mediatorNameField = createViewNameField(parent, group, "&Mediator name:", false);

      // The defaults checkbox starts checked, so all name fields start disabled and are filled in
      // only once the project name changes.
      setNameFieldsEnabled(false);
   }

   private void createUseDefaultNamesButton(Composite parent, Composite group) {
      _useDefaultNamesButton = new Button(group, SWT.CHECK | SWT.RIGHT);
      _useDefaultNamesButton.setText("Use default names");
      _useDefaultNamesButton.setFont(parent.getFont());
      _useDefaultNamesButton.setSelection(true);
      GridData gd = new GridData(GridData.BEGINNING, GridData.CENTER, true, false);
      gd.horizontalSpan = 2;
      _useDefaultNamesButton.setLayoutData(gd);
      _useDefaultNamesButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // Checking the box saves the current entries and then overwrites them with defaults;
            // unchecking restores whatever was saved. On the first uncheck nothing has been saved
            // yet, so the default names stay in place.
            boolean useDefaultNames = _useDefaultNamesButton.getSelection();

            // Save out old name field entries
            if (useDefaultNames) {
               _oldModuleName = _moduleNameField.getText();
               _moduleNameField.setText(getDefaultModuleName());

               _oldPackageName = _packageNameField.getText();
               _packageNameField.setText(getDefaultPackageName());

               _oldViewName = _viewNameField.getText();
               _viewNameField.setText(getDefaultViewName());

               _oldMediatorName = _mediatorNameField.getText();
               _mediatorNameField.setText(getDefaultMediatorName());
            }
            else
            {
               // Restore any old name field entries
               if (_oldModuleName != null) {
                  // Each setText fires that field's modify listener, so restored values are
                  // validated again.
                  _moduleNameField.setText(_oldModuleName);
               }
               if (_oldPackageName != null) {
                  _packageNameField.setText(_oldPackageName);
               }
               if (_oldViewName != null) {
                  _viewNameField.setText(_oldViewName);
               }
               if (_oldMediatorName != null) {
                  _mediatorNameField.setText(_oldMediatorName);
               }
            }

            // Fields can be edited only while defaults are off; for Flex projects,
            // setNameFieldsEnabled also requires that the generate-view box is checked.
            setNameFieldsEnabled(!useDefaultNames);
         }
      });
   }

   private void createGenerateViewButton(Composite parent, Composite group) {
      // The empty label spans both columns and leaves a blank row above the checkbox.
      Label label = new Label(group, SWT.NONE);
      label.setText("");
      GridData gd = new GridData();
      gd.horizontalSpan = 2;
      label.setLayoutData(gd);

      _generateViewButton = new Button(group, SWT.CHECK | SWT.RIGHT);
      _generateViewButton.setText("Generate sample view and mediator");
      _generateViewButton.setFont(parent.getFont());
      _generateViewButton.setSelection(true);
      gd = new GridData();
      gd.horizontalSpan = 2;
      _generateViewButton.setLayoutData(gd);
      _generateViewButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // The view fields follow this checkbox only while default names are off; otherwise
            // they stay disabled.
            setGenerateViewEnabled(_generateViewButton.getSelection());
         }
      });
   }

   /**
    * The label text depends on the type: Flex uses "Module name", Java uses "Service class" and
    * HTML uses "Plugin name".
    */
   private void createModuleNameField(Composite parent, Composite group) {
      Label moduleLabel = new Label(group, SWT.NONE);
      moduleLabel.setText(_isFlexProject ? "&Module name:" :
                          _isJavaProject ? "&Service class:" : "&Plugin name:");
      moduleLabel.setFont(parent.getFont());

      _moduleNameField = new Text(group, SWT.BORDER);
      _moduleNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      _moduleNameField.setFont(parent.getFont());
      // An empty name sets a plain message rather than an error. Characters other than letters,
      // digits and underscore are rejected, because \W matches every other character.
      _moduleNameField.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
            // Must be non-empty
            String name = getModuleName();
            if (name.length() == 0) {
               setMessage(_isFlexProject ? "A module name must be specified" :
                          _isJavaProject ? "A service class name must be specified" : "A plugin name must be specified");
               setPageComplete(false);
               return;
            }

            // Can only contain alphanumeric characters
            if (name.matches(".*\\W.*")) {
               setError("Name can only contain alphanumeric characters");
               setPageComplete(false);
               return;
            }

            // For HTML projects, ensure lower-case
            // For anything else, flip first character to be upper case
            if (_projectType == ProjectType.HTML) {
               String name_lc = name.toLowerCase();
               if (!name.equals(name_lc)) {
                  // setText fires this listener again. That second pass finds the name already
                  // lowercase and goes on to nameHasChanged, so the recursion stops after one
                  // level. The selection call moves the caret to the end.
                  _moduleNameField.setText(name_lc);
                  _moduleNameField.setSelection(name.length());
               }
            } else {
               // charAt(0) is safe because empty names have already returned. Only an ASCII
               // lowercase first letter is changed; for example "myModule" becomes "MyModule" by
               // the same re-entrant path.
               char c = name.charAt(0);
               if (c >= 'a' && c <= 'z') {
                  name = Character.toUpperCase(c) + name.substring(1);
                  _moduleNameField.setText(name);
                  _moduleNameField.setSelection(name.length());
               }
            }

            // Check for errors
            nameHasChanged();
         }
      });
   }

   /**
    * Builds a labelled text field whose listener checks characters: the package field also allows
    * '.', and the other fields allow only word characters. An empty value skips these checks and
    * goes straight to nameHasChanged.
    */
   private Text createViewNameField(Composite parent, Composite group, String labelStr, final boolean isPackageField) {
      // Non-Flex projects get an invisible Text parented outside the grid in place of the view and
      // mediator fields, so it takes no column in the layout.
      if (!_isFlexProject && !isPackageField) {
         Text dummyText = new Text(parent, 0);
         dummyText.setVisible(false);
         return dummyText;
      }

      Label label = new Label(group, SWT.NONE);
      label.setText(labelStr);
      label.setFont(parent.getFont());

      final Text text = new Text(group, SWT.BORDER);
      text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      text.setFont(parent.getFont());
      text.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
            String name = text.getText();

            if (name.length() > 0) {
               // If it's the package name then it can only contain
               // alphanumeric characters and '.'
               if (isPackageField) {
                  // Letters, digits, underscore and '.' are accepted. The pattern does not check
                  // dot placement, so "a..b" passes.
                  if (name.matches(".*[^\\w\\.].*")) {
                     setError("Package name can only contain alphanumeric characters and '.'");
                     setPageComplete(false);
                     return;
                  }
               }
               // Otherwise must be an alphanumeric name
               else {
                  if (name.matches(".*\\W.*")) {
                     setError("Name can only contain alphanumeric characters");
                     setPageComplete(false);
                     return;
                  }
               }
            }

            nameHasChanged();
         }
      });

      return text;
   }

   /**
    * Runs on every project-name edit. It does nothing while the user supplies their own names, so
    * typed entries are never overwritten.
    */
   private void setNamesForSelection() {
      // Sync up names with the new project name
      if (!_useDefaultNamesButton.getSelection()) {
         return;
      }
      _moduleNameField.setText(getDefaultModuleName());
      _packageNameField.setText(getDefaultPackageName());
      _viewNameField.setText(getDefaultViewName());
      _mediatorNameField.setText(getDefaultMediatorName());
   }

   /**
    * Uses the non-short-circuit & on two booleans, so both operands are always evaluated.
    */
   private void setGenerateViewEnabled(boolean enabled) {
      boolean useDefaultNames = _useDefaultNamesButton.getSelection();
      setViewNameFieldsEnabled(enabled & !useDefaultNames);
   }

   private void setNameFieldsEnabled(boolean enabled) {
      _moduleNameField.setEnabled(enabled);
      boolean generateView = (_generateViewButton != null) && _generateViewButton.getSelection();
      // Non-Flex projects have no generate-view option, so their package field follows the enabled
      // flag directly.
      boolean useViewNameFields = generateView || !_isFlexProject;
      setViewNameFieldsEnabled(enabled & useViewNameFields);
   }

   private void setViewNameFieldsEnabled(boolean enabled) {
      _packageNameField.setEnabled(enabled);
      _viewNameField.setEnabled(enabled);
      _mediatorNameField.setEnabled(enabled);
   }

   /**
    * Example: the project name "my-app 2" loses "-" and " " to become "myapp2", and then "Myapp2".
    * A name with only symbols gives "".
    */
   private String getDefaultModuleName() {
      String name = getProjectName();

      // Remove all illegal characters
      if (name.length() > 0) {
         name = name.replaceAll("\\W", "");
      }

      // Make first letter caps
      if (name.length() > 0) {
         name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      }

      return name;
   }

   /**
    * Uses the same stripping as the module name, but lowercases the first letter: "My-App" gives
    * defaultPackage + ".myApp". An empty result stays "" rather than the bare prefix.
    */
   private String getDefaultPackageName() {
      String name = getProjectName();

      // Remove all illegal characters
      if (name.length() > 0) {
         name = name.replaceAll("\\W", "");
      }

      // If empty then we are done
      if (name.length() == 0) {
         return "";
      }

      // Lower-case the first letter
      name = Character.toLowerCase(name.charAt(0)) + name.substring(1);

      // Prepend with the default package
      return defaultPackage + "." + name;
   }

   /**
    * Both view and mediator names are derived from the default module name, not from the text
    * field, so "my-app" gives "MyappView" and "MyappMediator".
    */
   private String getDefaultViewName() {
      String moduleName = getDefaultModuleName();
      if (moduleName.length() == 0) {
         return "";
      }
      return moduleName + "View";
   }

   private String getDefaultMediatorName() {
      String moduleName = getDefaultModuleName();
      if (moduleName.length() == 0) {
         return "";
      }
      return moduleName + "Mediator";
   }

   /**
    * The view and mediator names are required only for Flex projects whose generate-view box is
    * checked; the view name is checked first.
    */
   private void nameHasChanged() {
      // Flex projects that generate a sample view need view and mediator names
      if (_isFlexProject && isGenerateView() && getViewName().length() == 0) {
         updateStatus("A view name must be specified");
         return;
      } else if (_isFlexProject && isGenerateView() && getMediatorName().length() == 0) {
         updateStatus("A mediator name must be specified");
         return;
      }

      // All good
      updateStatus(null);
   }

   /**
    * A null message clears the page message, and the page is complete only if validatePage also
    * passes. A non-null message always leaves the page incomplete without calling validatePage.
    */
   private void updateStatus(String message) {
       setMessage(message);
       boolean validPage = (message == null) && validatePage();
       setPageComplete(validPage);
   }

   /**
    * Combines the platform checks on project name and location with the requirement that a module
    * name is set, plus view and mediator names when a sample view is generated.
    */
   @Override
   protected boolean validatePage() {
      boolean valid = super.validatePage();

      valid &= ((getModuleName().length() > 0) &&
                (!isGenerateView() ||
                 ((getViewName().length() > 0) &&
                  (getMediatorName().length() > 0))));

      return valid;
   }

   /**
    * Shows the message with error severity, unlike the plain setMessage calls used for missing
    * names.
    */
   private void setError(String msg) {
      setMessage(msg, IMessageProvider.ERROR);
   }
}
