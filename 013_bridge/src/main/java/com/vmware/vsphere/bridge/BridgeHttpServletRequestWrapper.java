package com.vmware.vsphere.bridge;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

final class BridgeHttpServletRequestWrapper extends HttpServletRequestWrapper {
   BridgeHttpServletRequestWrapper (final HttpServletRequest request) {
      super(request);
   }

   /* Uses the whole request URI as path info; only valid when deployed at the root context and servlet path. */
   public String getPathInfo() {
      if (this.getContextPath().equals("") && this.getServletPath().equals("")) {
         // The request URI excludes the query string and stays URL-encoded, unlike the path info a
         // container would return.
         return this.getRequestURI();
      } else {
         // Fails loudly rather than returning a path that ignores the prefix.
         throw new RuntimeException("Servlet or Context paths are not empty! Unexpected deployment of the application.");
      }
   }
}
