/*
 * Converts a vSphere compatibility-check Result into a CompatibilityResult by copying the
 * localized message of each error and then each warning, keeping their order.
 */
package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vsphere.client.vm.impl.CompatibilityResult;

/**
 * Formats the compatibility results.
 */

public class ValidationResultFormatter {
   public static CompatibilityResult format(Result result) {
      CompatibilityResult compatibilityResult = new CompatibilityResult();

      // Null error or warning collections are skipped, so a result with neither yields an empty
      // CompatibilityResult.
      if (result.getError() != null) {
         for (Exception e : result.getError()) {
            compatibilityResult.addErrorMessage(e.getLocalizedMessage());
         }
      }

      if (result.getWarning() != null) {
         for (Exception e : result.getWarning()) {
            compatibilityResult.addWarningMessage(e.getLocalizedMessage());
         }
      }
      return compatibilityResult;
   }
}
