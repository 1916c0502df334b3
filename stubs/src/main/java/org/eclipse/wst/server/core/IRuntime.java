/*
 * Stand-in for the server-tools library (org.eclipse.wst.server.core) that 062_eclipse compiles
 * against: Maven Central serves only a 2007 build, which lacks IServerWorkingCopy.setAttribute.
 * Only the members that 062 calls, written from its callers.
 */
package org.eclipse.wst.server.core;

public interface IRuntime {

   IRuntimeWorkingCopy createWorkingCopy();
}
