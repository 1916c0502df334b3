/*
 * Stand-in for the server-tools library (org.eclipse.wst.server.core) that 062_eclipse compiles
 * against: Maven Central serves only a 2007 build, which lacks IServerWorkingCopy.setAttribute.
 * Only the members that 062 calls, written from its callers.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface IServer {

   ILaunchConfiguration getLaunchConfiguration(boolean create, IProgressMonitor monitor) throws CoreException;

   void start(String launchMode, IProgressMonitor monitor) throws CoreException;
}
