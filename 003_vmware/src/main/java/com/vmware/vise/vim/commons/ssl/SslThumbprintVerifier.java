/*
 * Keeps a normalised list of trusted thumbprints and matches a candidate by exact equality once
 * both sides are normalised. setThumbprints swaps in a whole new array, so verify never sees a
 * half-filled one. A null array leaves the list empty, and then nothing matches.
 */
package com.vmware.vise.vim.commons.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/**
 * Trusts a server certificate whose thumbprint is one of the given ones. The
 * thumbprints compare without their colons and case.
 */
public class SslThumbprintVerifier implements ThumbprintVerifier {
   private volatile String[] _thumbprints = new String[0];

   public void setThumbprint(String thumbprint) {
      setThumbprints(thumbprint == null ? null : new String[] { thumbprint });
   }

   public void setThumbprints(String[] thumbprints) {
      String[] normalized = new String[thumbprints == null ? 0 : thumbprints.length];
      for (int i = 0; i < normalized.length; i++) {
         normalized[i] = normalize(thumbprints[i]);
      }
      _thumbprints = normalized;
   }

   @Override
   public boolean verify(String thumbprint) {
      String candidate = normalize(thumbprint);
      if (candidate == null) {
         return false;
      }
      for (String trusted : _thumbprints) {
         if (candidate.equals(trusted)) {
            return true;
         }
      }
      return false;
   }

   private static String normalize(String thumbprint) {
      // Removes colons, trims and upper-cases, so "ab:cd" and "ABCD" both become ABCD; null stays
      // null, and verify rejects it.
      return thumbprint == null ? null : thumbprint.replace(":", "").trim().toUpperCase();
   }
}
