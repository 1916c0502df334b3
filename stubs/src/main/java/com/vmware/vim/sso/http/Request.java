// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.http;

/** An HTTP request to an SSO service. */
public class Request {
   public enum Method {
      GET, POST
   }
}
