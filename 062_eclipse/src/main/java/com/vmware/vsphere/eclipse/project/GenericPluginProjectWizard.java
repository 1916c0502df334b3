/*
 * Configures the base wizard for Flex UI plug-ins: it names the Flex build script and turns the
 * page fields into Ant -D properties, using the plug-in name wherever the module or package name
 * is blank.
 */
package com.vmware.vsphere.eclipse.project;

import com.vmware.vsphere.eclipse.util.EclipseUtil;

import java.io.IOException;

public class GenericPluginProjectWizard extends AbstractNewProjectWizard
{
    public GenericPluginProjectWizard()
    {
        setWindowTitle("New vSphere Client UI plug-in");
    }

    @Override
    public NewPluginCreationPage.ProjectType getProjectType() {
       return NewPluginCreationPage.ProjectType.FLEX;
    }

    @Override
    public String getBuildFileUri() {
        return "scripts/create-flex-plugin.xml";
    }

    @Override
    public String[] getBuildParams() 
            throws IOException
    {
        // Get project parameters from the wizard page
        String pluginName = getProjectName();
        String projectLocation = getProjectLocation();
        String moduleName = getModuleName();
        // An empty module name is replaced by the plug-in name.
        if (moduleName.length() == 0) {
           moduleName = pluginName;
        }
        String packageName = getPackageName();
        // For the package com.acme.ui, packageDir becomes com/acme/ui and resourceFile becomes
        // com_acme_ui.
        String packageDir = packageName.replaceAll("\\.", "/");
        String resourceFile = packageName.replaceAll("\\.", "_");
        // With no package, packageName, packageDir and resourceFile take the plug-in name.
        if (packageName.length() == 0) {
           packageName = pluginName;
           // With no package, a dotted plug-in name still gets a slash path, but resourceFile
           // keeps the dots: my.plugin gives my/plugin and my.plugin.
           packageDir = pluginName.replaceAll("\\.", "/");
           resourceFile = pluginName;
        }
        String viewName = getViewName();
        String mediatorName = getMediatorName();

        // The template folder is resolved through EclipseUtil, and an IOException from it reaches
        // performFinish's error dialog.
        String pluginTemplateDir = EclipseUtil.getFilePath(
              "scripts/resources/plugin-template").toOSString();

        // Ant Build parameters to be passed to build file
        String[] params = new String[] {
                "-DprojectDir=" + projectLocation,
                "-DpluginTemplateDir=" + pluginTemplateDir,
                "-DpluginName=" + pluginName,
                "-DmoduleName=" + moduleName,
                "-DgenerateView=" + (isGenerateView() ? "true" : ""),
                "-DpackageName=" + packageName,
                "-DpackageDir=" + packageDir,
                "-DresourceFile=" + resourceFile,
                "-DpluginView=" + viewName,
                "-DpluginMediator=" + mediatorName
        };

        // generateView is passed as "true" when the box is set and as an empty value otherwise.
        return params;
    }

    @Override
    public String getPageDescription() {
       return "Create a vSphere Client Flex plug-in project.";
    }
}
