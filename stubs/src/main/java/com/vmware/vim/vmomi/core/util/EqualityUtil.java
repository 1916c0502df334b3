// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.util;

import java.util.Objects;

/** Null-safe equality. */
public final class EqualityUtil {

   private EqualityUtil() {
   }

   public static boolean areEqual(Object a, Object b) {
      return Objects.equals(a, b);
   }
}
