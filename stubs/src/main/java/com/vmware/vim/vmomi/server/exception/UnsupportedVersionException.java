// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.exception;

/** No body handler serves the request's API version. */
public class UnsupportedVersionException extends Exception {

   private static final long serialVersionUID = 1L;

   public UnsupportedVersionException(String message) {
      super(message);
   }
}
