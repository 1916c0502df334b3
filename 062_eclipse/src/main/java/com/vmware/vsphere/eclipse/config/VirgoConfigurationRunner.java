/*
 * Registers a server runtime and a server with the WTP server framework from two descriptors. It
 * can then add JVM arguments to the server's launch configuration and start the server. The steps
 * must run in this order because each uses the previous result: the saved runtime is bound to the
 * new server, and the saved server provides the launch configuration. Any failure is logged to the
 * plugin log and ends run; whatever earlier steps saved stays in place. As a Runnable, it can be
 * handed to any thread or executor.
 */
package com.vmware.vsphere.eclipse.config;

import com.vmware.vsphere.eclipse.Activator;
import com.vmware.vsphere.eclipse.util.StatusHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;

/**
 * Configurator for Virgo.
 */
public class VirgoConfigurationRunner implements Runnable {

   /**
    * Obtained when the class is initialized, so the plugin's Activator must already be started
    * before the class is first used.
    */
   private static final ILog LOGGER = Activator.getDefault().getLog();

   private final VirgoRuntime runtimeDescriptor;
   private final VirgoServer serverDescriptor;

   public VirgoConfigurationRunner(VirgoRuntime runtimeDescriptor, VirgoServer serverDescriptor) {
      this.runtimeDescriptor = runtimeDescriptor;
      this.serverDescriptor = serverDescriptor;
   }

   @Override
   public void run() {
      // An unknown runtime type is logged and ends run before anything is created.
      IRuntimeType runtimeType = ServerCore.findRuntimeType(runtimeDescriptor.getType());
      if (runtimeType == null) {
         IStatus status = StatusHelper.getErrorStatus("Unable to find runtime type " + runtimeDescriptor.getType(), null);
         LOGGER.log(status);
         return;
      }

      /* 1. Create a new runtime. */
      IRuntime runtime = null;
      try {
         // Passing null as the ID lets WTP assign one.
         runtime = runtimeType.createRuntime(null, null);
         IRuntimeWorkingCopy runtimeCopy = runtime.createWorkingCopy();
         runtimeCopy.setName(runtimeDescriptor.getName());
         IPath path = Path.fromOSString(runtimeDescriptor.getPath());
         runtimeCopy.setLocation(path);
         // Saving with force set to true returns the persisted runtime, and that runtime replaces
         // the unsaved one so the server is bound to the saved instance.
         runtime = runtimeCopy.save(true, null);
      } catch (CoreException e) {
         IStatus status = StatusHelper.getErrorStatus("Unable to create runtime", e);
         LOGGER.log(status);
         return;
      }

      IServerType serverType = ServerCore.findServerType(serverDescriptor.getType());
      if (serverType == null) {
         IStatus status = StatusHelper.getErrorStatus("Unable to find server type " + serverDescriptor.getType(), null);
         LOGGER.log(status);
         return;
      }

      IServer server = null;
      try {
         IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
         // The server's configuration file goes in the workspace project named Servers; for a
         // server named virgo this is Servers/virgo-config.server.
         IProject project = root.getProject("Servers");
         IFile file = project.getFile(serverDescriptor.getName() + "-config.server");

         /* 2. Create a new server. */
         IServerWorkingCopy serverCopy = serverType.createServer(null, file, runtime, null);
         serverCopy.setHost(serverDescriptor.getHost());
         serverCopy.setName(serverDescriptor.getName());

         /* Set any extra attributes. */
         if (serverDescriptor.getExtra() != null) {
            // Each extra entry is written as a server attribute exactly as given, replacing any
            // value already set under that key.
            for (String attribute : serverDescriptor.getExtra().keySet()) {
               String value = serverDescriptor.getExtra().get(attribute);
               serverCopy.setAttribute(attribute, value);
            }
         }
         serverCopy.save(true, null);
         // The saved original is used for the launch configuration and the start below.
         server = serverCopy.getOriginal();
      } catch (CoreException e) {
         IStatus status = StatusHelper.getErrorStatus("Unable to create server", e);
         LOGGER.log(status);
         return;
      }

      // Skipped when the descriptor has no JVM arguments or an empty string.
      if (serverDescriptor.getJvmArgs() != null && !serverDescriptor.getJvmArgs().isEmpty()) {
         /* 3. Configure server launch configuration. */
         try {
            ILaunchConfiguration launchConfig = server.getLaunchConfiguration(true, null);
            ILaunchConfigurationWorkingCopy launchCopy = launchConfig.getWorkingCopy();
            String jvmArgs = launchCopy.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
            // Merging rule: an empty existing value is replaced. Otherwise the descriptor's text
            // is appended only if it is not already a substring, so repeated runs do not duplicate
            // it. For example, "-Xmx512m" plus "-Dfoo=1" gives "-Xmx512m -Dfoo=1", and a second
            // run leaves that unchanged.
            if (jvmArgs.isEmpty()) {
               jvmArgs = serverDescriptor.getJvmArgs();
            } else {
               if (!jvmArgs.contains(serverDescriptor.getJvmArgs())) {
                  jvmArgs += " " + serverDescriptor.getJvmArgs();
               }
            }
            launchCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, jvmArgs);
            launchCopy.doSave();
         } catch (CoreException e) {
            IStatus status = StatusHelper.getErrorStatus("Unable to modify server launch configuration", e);
            LOGGER.log(status);
            return;
         }
      }

      /* 4. Server start. */
      try {
         // The server starts only when the descriptor's launch flag is set, and its launch mode
         // string is passed unchanged.
         if (serverDescriptor.launchServer()) {
            server.start(serverDescriptor.getLaunchMode(), new NullProgressMonitor());
         }
      } catch (CoreException e) {
         IStatus status = StatusHelper.getErrorStatus("Unable to start server", e);
         // A failed start is only logged; the runtime and server created earlier remain.
         LOGGER.log(status);
      }
   }
}
