/*
 * Stand-in for the server-tools library (org.eclipse.wst.server.core) that 062_eclipse compiles
 * against: Maven Central serves only a 2007 build, which lacks IServerWorkingCopy.setAttribute.
 * Only the members that 062 calls, written from its callers.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IRuntimeType {

   IRuntimeWorkingCopy createRuntime(String id, IProgressMonitor monitor) throws CoreException;
}
