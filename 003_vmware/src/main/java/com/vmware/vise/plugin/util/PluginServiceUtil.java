package com.vmware.vise.plugin.util;

import javax.net.ssl.SSLException;

/**
 * Helpers for calls to plug-in servers.
 */
public final class PluginServiceUtil {
   private PluginServiceUtil() {
   }

   /**
    * @return true when the throwable or one of its causes is a failed TLS handshake
    */
   public static boolean isSslHandshakeException(Throwable t) {
      for (Throwable cause = t; cause != null; cause = cause.getCause()) {
         if (cause instanceof SSLException) {
            return true;
         }
         if (cause.getCause() == cause) {
            break;
         }
      }
      return false;
   }
}
