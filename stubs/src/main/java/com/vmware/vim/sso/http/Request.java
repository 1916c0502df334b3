// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.http;

public class Request {
   public static class Method {
   }
}
