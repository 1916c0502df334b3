// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.BodyHandler;
import com.vmware.vim.vmomi.server.exception.UnsupportedVersionException;
import com.vmware.vim.vmomi.server.session.SessionManager;

/** Finds the body handler of a request's API version; the stand-in serves none. */
public class DispatcherImpl {

   private final SessionManager sessionManager;

   public DispatcherImpl(SessionManager sessionManager) {
      this.sessionManager = sessionManager;
   }

   public BodyHandler findBodyHandler(String envelopeVersion, String soapAction, String methodNamespace)
         throws UnsupportedVersionException {
      throw new UnsupportedVersionException("No body handler for " + soapAction);
   }
}
