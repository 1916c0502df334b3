// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http;

/** Decides whether a server certificate, given by its SHA-1 thumbprint, is trusted. */
public interface ThumbprintVerifier {

   boolean verify(String thumbprint);
}
