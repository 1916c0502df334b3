// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.services.common.sso;

import java.net.URL;

import com.vmware.vim.sso.http.Request;

/** A REST request signed with an SSO token. */
public class SsoOverRestRequest {
   private final Request.Method method;
   private final URL url;
   private final String body;

   public SsoOverRestRequest(Request.Method method, URL url, String body) {
      this.method = method;
      this.url = url;
      this.body = body;
   }

   public Request.Method getMethod() {
      return method;
   }

   public URL getUrl() {
      return url;
   }

   public String getBody() {
      return body;
   }
}
