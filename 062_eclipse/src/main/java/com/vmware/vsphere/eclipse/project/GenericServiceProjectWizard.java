/*
 * Configures the base wizard for Java service projects: it names the service build script and
 * passes the page's names, the project path and the service template folder to Ant as -D
 * properties.
 */
package com.vmware.vsphere.eclipse.project;

import com.vmware.vsphere.eclipse.util.EclipseUtil;

import java.io.IOException;

public class GenericServiceProjectWizard extends AbstractNewProjectWizard
{
    public GenericServiceProjectWizard()
    {
        setWindowTitle("New vSphere Client service plug-in");
    }

    @Override
    public NewPluginCreationPage.ProjectType getProjectType() {
       return NewPluginCreationPage.ProjectType.JAVA;
    }

    @Override
    public String getBuildFileUri() {
        return "scripts/create-java-service.xml";
    }

    @Override
    public String[] getBuildParams()
            throws IOException
    {
        // Get project parameters from the wizard page
        String projectName = getProjectName();
        String projectLocation = getProjectLocation();
        // Blank module or package names are passed through unchanged; no fallback names are filled
        // in here.
        String moduleName = getModuleName();
        String packageName = getPackageName();
        // The package com.acme.svc gives com/acme/svc, and an empty package gives an empty
        // packageDir.
        String packageDir = packageName.replaceAll("\\.", "/");

        // The template path comes from EclipseUtil, and an IOException from it is shown by
        // performFinish.
        String pluginTemplateDir = EclipseUtil.getFilePath(
              "scripts/resources/service-template").toOSString();

        // Ant Build parameters to be passed on
        String[] params = new String[] {
                "-DprojectDir=" + projectLocation,
                "-DpluginTemplateDir=" + pluginTemplateDir,
                "-DpluginName=" + projectName,
                "-DmoduleName=" + moduleName,
                "-DpackageName=" + packageName,
                "-DpackageDir=" + packageDir
        };

        return params;
    }

    @Override
    public String getPageDescription() {
       return "Create a vSphere Client Java service project.";
    }
}
