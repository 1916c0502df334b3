/*
 * Stand-in for the server-tools library (org.eclipse.wst.server.core) that 062_eclipse compiles
 * against: Maven Central serves only a 2007 build, which lacks IServerWorkingCopy.setAttribute.
 * Only the members that 062 calls, written from its callers.
 */
package org.eclipse.wst.server.core;

/**
 * Finds the runtime and server types that installed server tooling contributes. This stand-in
 * carries no server tooling, so no type is found and the caller reports the missing type.
 */
public final class ServerCore {

   private ServerCore() {
   }

   public static IRuntimeType findRuntimeType(String id) {
      return null;
   }

   public static IServerType findServerType(String id) {
      return null;
   }
}
