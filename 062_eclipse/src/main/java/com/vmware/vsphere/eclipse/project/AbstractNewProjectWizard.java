/*
 * Runs a one-page wizard that collects a project name and location, then creates the project by
 * running an Ant build file and importing the folder it produces into the workspace. Subclasses
 * supply the build file, its -D arguments, the project type and the page description. addPages
 * creates the page, and every getter here reads that page, so none of them may run before
 * addPages. performFinish reads the page, hands the values to createProject inside the container's
 * progress runner, and shows any failure in an error dialog. For HTML projects a second, service
 * project is imported later, and a failed import is printed to a shared console.
 */
package com.vmware.vsphere.eclipse.project;

import com.vmware.vsphere.eclipse.util.EclipseUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public abstract class AbstractNewProjectWizard extends Wizard implements
        INewWizard
{
    private       NewPluginCreationPage _creationPage;
    /**
     * The page that was active when the wizard opened. It stays null if init found no active
     * window, and then printToConsole neither colors the text red nor brings the Console view
     * forward.
     */
    private       IWorkbenchPage        _activePage   = null;

    /**
     * The same name is used both to look up and to create the console, so repeated messages go to
     * one console instead of a new console each time.
     */
    static final  String WEB_CLIENT_CONSOLE = "vSphere Web Client Console";

    // Returns build file uri to be run to build the project
    public abstract String getBuildFileUri();

    // Returns Ant build properties to be passed to the build file
    public abstract String[] getBuildParams()
            throws IOException;

    // Returns the project type to be created
    public abstract NewPluginCreationPage.ProjectType getProjectType();

    // Returns the page description
    public abstract String getPageDescription();

    public AbstractNewProjectWizard()
    {
        // Without this flag the container would show no progress monitor for the runnable that
        // performFinish runs.
        setNeedsProgressMonitor(true);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        setNeedsProgressMonitor(true);

        // Find out what page is in focus when this wizard is opened.
        IWorkbenchWindow win = workbench.getActiveWorkbenchWindow();
        // getActiveWorkbenchWindow can return null, for example when no window is active, so the
        // page is taken only when a window exists.
        if (win != null)
         {
           _activePage = win.getActivePage();
         }
    }

    @Override
    public void addPages()
    {
        super.addPages();
        // The page receives the subclass's project type. Every getter below dereferences
        // _creationPage, so calling one before addPages throws a NullPointerException.
        _creationPage = new NewPluginCreationPage("Plug-in Project Wizard",
              getProjectType());
        _creationPage.setTitle("Plug-in Project");
        _creationPage.setDescription(this.getPageDescription());
        addPage(_creationPage);
    }

    public String getProjectName()
    {
        return _creationPage.getProjectName();
    }

    /**
     * Derives the companion service project's name from the page's project name: a trailing "ui"
     * in any case is removed, a "-" is added if missing, then "service" is appended. "myPluginUI"
     * gives "myPlugin-service", and "my-plugin-ui" gives "my-plugin-service".
     */
    public String getServiceProjectName()
    {
        String serviceProjectName = _creationPage.getProjectName();
        int len = serviceProjectName.length();
        // The length must be greater than 2, so a name that is exactly "ui" keeps its letters and
        // becomes "ui-service".
        if (len > 2
              && serviceProjectName.substring(len - 2, len).equalsIgnoreCase("ui")) {
           serviceProjectName = serviceProjectName.substring(0, len - 2);
        }
        if (! serviceProjectName.endsWith(("-"))) {
           serviceProjectName += "-";
        }
        serviceProjectName += "service";
        return serviceProjectName;
    }

    public String getProjectLocation()
    {
        // Returns the OS path to the project folder, which is the chosen parent location with the
        // project name appended.
        IPath projectPath = _creationPage.getLocationPath()
                .append(getProjectName());
        return projectPath.toOSString();
    }

    public IPath getLocationPath()
    {
        return _creationPage.getLocationPath();
    }

    public String getModuleName()
    {
        return _creationPage.getModuleName();
    }

    public String getPackageName()
    {
        return _creationPage.getPackageName();
    }

    public String getViewName()
    {
        return _creationPage.getViewName();
    }

    public String getMediatorName()
    {
        return _creationPage.getMediatorName();
    }

    public boolean isGenerateView()
    {
        return _creationPage.isGenerateView();
    }

    @Override
    public boolean performFinish()
    {
        // The page values are read here, before the runnable starts, and passed in as final
        // locals. The forked runnable runs off the UI thread and must not touch the page's
        // widgets.
        final String projectName = getProjectName();
        final IPath projectParentPath = _creationPage.getLocationPath();

        try 
        {
            // Get parameters to pass to ant build
            final String[] params = getBuildParams();

            // Create operation to be invoked under progress dialog
            IRunnableWithProgress op = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException
                {
                    // createProject wraps any build or import failure in an
                    // InvocationTargetException, and the catch below unwraps it.
                    createProject(monitor, projectName, projectParentPath, 
                          params);
                }
            };

            // Run and use a modal progress dialog 
            getContainer().run(true, false, op);

        }
        catch (InterruptedException e)
        {
            // An InterruptedException means the run was cancelled. Returning false keeps the
            // wizard open.
            return false;
        }
        catch (IOException e)
        {
            // This IOException comes from getBuildParams, so it is raised before any build has
            // started.
            MessageDialog.openError(getShell(), "Error", e.getMessage());
            return false;
        }
        catch (InvocationTargetException e)
        {
            // The dialog shows the message of the exception that createProject wrapped.
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), "Error",
                    realException.getMessage());
            return false;
        }

        // Returning true closes the wizard, even if an SWTException was only printed inside
        // createProject.
        return true;
    }

    // The project is created using a run-time Ant build
    private void createProject(IProgressMonitor monitor,
            String projectName, IPath projectParentPath, String[] params)
            throws InvocationTargetException
    {
        try 
        {
            // The build file path is resolved before the progress task begins, so a missing build
            // file fails before Ant runs.
            String buildFilePath = getBuildFilePath();
            IPath projectPath = projectParentPath.append(projectName);

            // The task has no fixed amount of work. monitor.done ends it once the Ant build
            // returns.
            monitor.beginTask("Creating project...", IProgressMonitor.UNKNOWN);
            // Run ant build to create the project
            AntRunner runner = new AntRunner();
            runner.setBuildFileLocation(buildFilePath);
            // The params are the subclass's -Dname=value strings, which Ant receives as property
            // definitions.
            runner.setArguments(params);
            runner.run(monitor);
            monitor.done();

            // Load project file to create the new project in eclipse
            IProjectDescription description = ResourcesPlugin.getWorkspace()
                    .loadProjectDescription(projectPath.append(".project"));
            // The build must have written a .project file into location/projectName. The workspace
            // project takes its name from that description, not from projectName.
            IProject project = ResourcesPlugin.getWorkspace().getRoot()
                    .getProject(description.getName());
            // create throws a CoreException if a project with that name already exists, and that
            // error reaches the dialog through the wrap below.
            project.create(description, null);
            project.open(null);
            // The HTML build also generates a service project. It is imported later on the UI
            // thread, after performFinish has returned true. Failures there are reported in the
            // console and never reach the error dialog.
            if (getProjectType() == NewPluginCreationPage.ProjectType.HTML) {
               // Also import the associated service project
               Display.getDefault().asyncExec(new Runnable() {
                  public void run() {

                     // getServiceProjectName reads the page again at this later point, so it must
                     // yield the folder name that the build wrote.
                     IPath projectPath = projectParentPath.append(getServiceProjectName());
                     try 
                     {
                        // Load project
                        IProjectDescription description = ResourcesPlugin.getWorkspace()
                              .loadProjectDescription(projectPath.append(".project"));
                        IProject project = ResourcesPlugin.getWorkspace().getRoot()
                              .getProject(description.getName());
                        project.create(description, null);
                        project.open(null);

                     } catch (CoreException e) {
                           e.printStackTrace();
                           // This call runs on the UI thread, which lets printToConsole create a
                           // Color and show the Console view.
                           printToConsole("Could not import service project "
                                 + projectPath.toOSString() + ": " + e.getMessage(), true);
                     } catch (SWTException e) {
                        e.printStackTrace();
                     }

                  }
               });
            }

        }
        catch (IOException e)
        {
            // Wrapping the exception lets it cross IRunnableWithProgress.run, and performFinish
            // then reports its message.
            throw new InvocationTargetException(e);
        }
        catch (CoreException e)
        {
            throw new InvocationTargetException(e);
        } 
        catch (SWTException e)
        {
           // An SWTException is only printed, so performFinish still returns true.
           e.printStackTrace();
        }
    }

    private String getBuildFilePath()
            throws IOException
    {
        // EclipseUtil turns the subclass's relative URI into a file-system path. Its IOException
        // reaches the dialog through createProject's wrap.
        IPath p = EclipseUtil.getFilePath(getBuildFileUri());
        return p.toOSString();      
    }

    // Print message to the vSphere Web Client Console
    private void printToConsole(String msg, boolean isError) {
       MessageConsole vwcConsole = findConsole();
       MessageConsoleStream out = vwcConsole.newMessageStream();
       Color red=null;
       // Red is used only for errors when a page is known, because the Display for the color is
       // taken from that page's workbench.
       if (isError && _activePage != null) {
          Device device =  _activePage.getWorkbenchWindow().getWorkbench().getDisplay();
          red = new Color(device,255,0,0);
          out.setColor(red);
       }
       try {
          out.println(msg);
          out.close();
          // A Color holds an OS resource, so it is disposed after the message has been written.
          if (red != null) {
             red.dispose();
          }
       } catch (IOException e) {
          e.printStackTrace();
       }

       // Go to console and display messages
       if (_activePage != null) {
          String id = IConsoleConstants.ID_CONSOLE_VIEW;
          try {
             // showView brings the Console view forward, and display switches that view to this
             // console.
             IConsoleView view = (IConsoleView)_activePage.showView(id);
             view.display(vwcConsole);
          } catch (PartInitException e) {
             e.printStackTrace();
          }
       }
    }

    // Find the vSphere Web Client Console in the currently open Console windows
    private MessageConsole findConsole() {
       ConsolePlugin plugin = ConsolePlugin.getDefault();
       IConsoleManager consoleManager = plugin.getConsoleManager();
       IConsole[] existing = consoleManager.getConsoles();
       // Consoles are matched by name only; the first match is returned, and the cast assumes any
       // console with this name is a MessageConsole.
       for (int i = 0; i < existing.length; i++)
          if (WEB_CLIENT_CONSOLE.equals(existing[i].getName()))
             return (MessageConsole) existing[i];
       // Not found, so create one.
       MessageConsole myConsole = new MessageConsole(WEB_CLIENT_CONSOLE, null);
       // Registering the new console makes it visible in the Console view and lets the next
       // findConsole call find it.
       consoleManager.addConsoles(new IConsole[] { myConsole });
       return myConsole;
    }
}
