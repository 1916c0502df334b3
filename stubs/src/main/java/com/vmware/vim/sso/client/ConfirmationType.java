// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

/** How the holder of a token proves it may use it. */
public enum ConfirmationType {
   BEARER, HOLDER_OF_KEY
}
