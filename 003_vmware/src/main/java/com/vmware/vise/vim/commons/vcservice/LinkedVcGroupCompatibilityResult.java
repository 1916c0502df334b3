package com.vmware.vise.vim.commons.vcservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Whether the client can work with the servers of a linked group: it can when
 * it can with each of them.
 */
public class LinkedVcGroupCompatibilityResult {
   private final List<VcServiceCompatibilityResult> _results;

   public LinkedVcGroupCompatibilityResult(Collection<VcServiceCompatibilityResult> results) {
      _results = new ArrayList<VcServiceCompatibilityResult>(results);
   }

   public boolean isCompatible() {
      for (VcServiceCompatibilityResult result : _results) {
         if (!result.isCompatible()) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return the messages of the incompatible servers, one a line; null when all
    *       are compatible
    */
   public String getLocalizedErrorMessage() {
      StringBuilder sb = null;
      for (VcServiceCompatibilityResult result : _results) {
         if (!result.isCompatible()) {
            sb = sb == null ? new StringBuilder() : sb.append('\n');
            sb.append(result.getLocalizedErrorMessage());
         }
      }
      return sb == null ? null : sb.toString();
   }

}
