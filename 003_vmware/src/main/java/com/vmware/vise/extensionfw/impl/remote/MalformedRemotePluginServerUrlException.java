package com.vmware.vise.extensionfw.impl.remote;

/**
 * A text that is not a valid URL of a remote plug-in server.
 */
public class MalformedRemotePluginServerUrlException extends Exception {
   private static final long serialVersionUID = 1L;

   public MalformedRemotePluginServerUrlException(String message, Throwable cause) {
      super(message, cause);
   }
}
