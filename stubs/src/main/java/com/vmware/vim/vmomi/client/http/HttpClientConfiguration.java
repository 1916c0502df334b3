// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http;

public class HttpClientConfiguration {
   public static class Factory {
   }
}
