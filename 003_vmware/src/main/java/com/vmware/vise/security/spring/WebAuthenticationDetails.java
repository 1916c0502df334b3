package com.vmware.vise.security.spring;

import javax.servlet.http.HttpServletRequest;

/**
 * The details of a login (see {@link com.vmware.vise.security.WebAuthenticationDetails});
 * the login filter creates these, so handlers of both names read them.
 */
public class WebAuthenticationDetails extends com.vmware.vise.security.WebAuthenticationDetails {
   private static final long serialVersionUID = 1L;

   public WebAuthenticationDetails(HttpServletRequest request) {
      super(request);
   }
}
