// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/** Trusts every certificate. */
public class AllowAllThumbprintVerifier implements ThumbprintVerifier {

   @Override
   public boolean verify(String thumbprint) {
      return true;
   }
}
