/*
 * Base class for right-click actions on a selected project that run an Ant script under a progress
 * dialog. The workbench calls setActivePart to supply the shell, and selectionChanged to record
 * the project and enable or disable the action. Subclasses decide whether a project is eligible
 * through isActionEnabled and name their script through getBuildFileUri. A subclass's run builds
 * Ant property arguments and passes them to runAction, which resolves the script, runs AntRunner
 * in a cancelable background operation and shows any failure in an error dialog.
 */
package com.vmware.vsphere.eclipse.actions;

import com.vmware.vsphere.eclipse.util.EclipseUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Builder actions abstraction
 */
public abstract class AbstractPluginAction implements IObjectActionDelegate {

   private Shell _shell;
   /**
    * Null unless the latest selection was an open project that the subclass accepted, so subclass
    * run methods check it for null first.
    */
   private IProject _selectedProject;

   /**
    * Project nature IDs that subclasses test with IProject.hasNature to decide whether the action
    * is enabled.
    */
   static final String OSGI_NATURE = "com.springsource.server.ide.facet.core.bundlenature";
   static final String FLEX_NATURE = "com.adobe.flexbuilder.project.flexnature";
   static final String JAVA_NATURE = "org.eclipse.jdt.core.javanature";

   protected IProject getSelectedProject() {
      return _selectedProject;
   }

   protected Shell getShell() {
      return _shell;
   }

   /**
    * Returns true if the action should be activated for the selected project;
    * otherwise returns false.
    */
   public abstract boolean isActionEnabled(IProject proj) throws CoreException;

   /**
    * Returns the Ant file URI.
    */
   public abstract String getBuildFileUri();

   @Override
   public void setActivePart(IAction action, IWorkbenchPart targetPart) {
      _shell = targetPart.getSite().getShell();
   }

   @Override
   public void selectionChanged(IAction action, ISelection selection) {
      // Reset first so that a project from an earlier selection is never acted on after the
      // selection changes to something ineligible.
      _selectedProject = null;
      boolean enabled = false;

      if (selection instanceof IStructuredSelection) {
         // Only the first element of a multi-selection is considered.
         Object obj = ((IStructuredSelection) selection).getFirstElement();
         if (obj instanceof IProject) {
            IProject proj = (IProject) obj;
            // A closed project leaves the action disabled and is never passed to isActionEnabled.
            if (proj.isOpen()) {
               try {
                  if (isActionEnabled(proj)) {
                     enabled = true;
                     _selectedProject = proj;
                  }
               } catch (CoreException e) {
                  // ignore, the action stays disabled
               }
            }
         }
      }
      action.setEnabled(enabled);
   }

   /**
    * Runs the Ant script action
    */
   void runAction(final String[] params, final String taskTitle) {
      // The dialog runs this in a separate thread because it is started with fork set to true. A
      // CoreException from Ant is wrapped in InvocationTargetException so the dialog can pass it
      // back to the caller below.
      IRunnableWithProgress op = new IRunnableWithProgress() {
         
         public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            monitor.beginTask(taskTitle, IProgressMonitor.UNKNOWN);
            AntRunner runner = new AntRunner();
            // getBuildFilePath throws InvocationTargetException itself when the script cannot be
            // resolved, so that failure reaches the same error dialog.
            runner.setBuildFileLocation(getBuildFilePath());
            runner.setArguments(params);
            try {
               runner.run(monitor);
            } catch (CoreException e) {
               throw new InvocationTargetException(e);
            }
            monitor.done();
         }
      };

      try {
         // The first argument forks the operation and the second makes it cancelable. The call
         // blocks until the operation ends.
         new ProgressMonitorDialog(getShell()).run(true, true, op);
      } catch (InvocationTargetException e) {
         Throwable realException = e.getTargetException();
         // Shows the message of the wrapped cause. A cancellation (InterruptedException) is
         // ignored without a message.
         MessageDialog.openError(getShell(), "Error", realException.getMessage());
      } catch (InterruptedException e) {
      }
   }

   /**
    * Converts an IOException into InvocationTargetException so it fits the exceptions that the
    * runnable declares.
    */
   private String getBuildFilePath() throws InvocationTargetException {
      IPath path;
      try {
         path = EclipseUtil.getFilePath(getBuildFileUri());
      } catch (IOException e) {
         throw new InvocationTargetException(e);
      }
      return path.toOSString();
   }

   /**
    * Valid only after selectionChanged has stored a project, because it dereferences the field
    * directly.
    */
   String getProjectLocation() {
      return _selectedProject.getLocation().toOSString();
   }
}
