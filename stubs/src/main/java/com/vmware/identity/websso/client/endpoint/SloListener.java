// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client.endpoint;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Receives the identity provider's logout requests and answers; the stand-in holds no SSO session to end. */
public class SloListener {
   public void slo(String alias, HttpServletRequest request, HttpServletResponse response) {
      // no identity provider session is kept by the stand-in
   }
}
