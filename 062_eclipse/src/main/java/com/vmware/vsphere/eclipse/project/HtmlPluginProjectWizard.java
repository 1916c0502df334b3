/*
 * Configures the base wizard for HTML plug-ins, whose single build creates two sibling folders
 * under the chosen location: the UI project named on the page and a service project named by
 * getServiceProjectName. Each value is passed to Ant in a -ui or -service flavour. Because the
 * project type is HTML, the base class imports the service project after the UI project.
 */
package com.vmware.vsphere.eclipse.project;

import com.vmware.vsphere.eclipse.util.EclipseUtil;

import java.io.IOException;

import org.eclipse.core.runtime.IPath;

public class HtmlPluginProjectWizard extends AbstractNewProjectWizard
{
    public HtmlPluginProjectWizard()
    {
        setWindowTitle("New vSphere Client HTML plug-in");
    }

    @Override
    public NewPluginCreationPage.ProjectType getProjectType() {
       return NewPluginCreationPage.ProjectType.HTML;
    }

    @Override
    public String getBuildFileUri() {
        return "scripts/create-html-plugin.xml";
    }

    @Override
    public String[] getBuildParams() 
            throws IOException
    {
        // Get project parameters from the wizard page
        String projectUiName = getProjectName();
        // The page name "myPluginUI" gives the service project "myPlugin-service", and that name
        // must match the folder the base class imports later.
        String projectServName = getServiceProjectName();

        String pluginName = getModuleName();
        // An empty module name falls back to the UI project name, and that value in turn becomes
        // the default package name below.
        if (pluginName.length() == 0) {
           pluginName = projectUiName;
        }
        // Both projects are placed directly under the same parent location.
        IPath projectUiPath = getLocationPath().append(projectUiName);
        String projectDir_ui = projectUiPath.toOSString();
        IPath projectServPath = getLocationPath().append(projectServName);
        String projectDir_service = projectServPath.toOSString();

        String packageName = getPackageName();
        if (packageName.length() == 0) {
           packageName = pluginName;
        }
        // The package com.acme.ui gives packageDir com/acme/ui and bundleName com_acme_ui.
        String packageDir = packageName.replaceAll("\\.", "/");
        String bundleName = packageName.replaceAll("\\.", "_");

        // Two templates are resolved, one for each generated project, and either lookup can throw
        // the IOException that performFinish reports.
        String pluginUiTemplateDir = EclipseUtil.getFilePath(
              "scripts/resources/html-template-ui").toOSString();
        String pluginServTemplateDir = EclipseUtil.getFilePath(
              "scripts/resources/html-template-service").toOSString();

        // Ant Build parameters to be passed on to the build file
        String[] params = new String[] {
                "-DbundleName=" + bundleName,
                "-DpackageDir=" + packageDir,
                "-DpackageName=" + packageName,
                "-DpluginName=" + pluginName,
                "-DpluginServTemplateDir=" + pluginServTemplateDir,
                "-DpluginUiTemplateDir=" + pluginUiTemplateDir,
                "-DprojectDir-service=" + projectDir_service,
                "-DprojectDir-ui=" + projectDir_ui,
                "-DprojectName-service=" + projectServName,
                "-DprojectName-ui=" + projectUiName
        };

        return params;
    }


    @Override
    public String getPageDescription() {
       return "Create a vSphere Client HTML plug-in project and its associated Java services project.";
    }
}
