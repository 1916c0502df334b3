// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.cis;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Converts between managed-object references and the global ids the vAPI services use:
 * {@code <value>:<serverGuid>} (just the value when there is no guid).
 */
public final class CisIdConverter {

   private CisIdConverter() {
   }

   public static String toGlobalCisId(ManagedObjectReference ref, String serverGuid) {
      return serverGuid == null ? ref.getValue() : ref.getValue() + ":" + serverGuid;
   }

   public static ManagedObjectReference fromGlobalCisId(String globalId, String type) {
      int colon = globalId.lastIndexOf(':');
      return colon < 0 ? new ManagedObjectReference(type, globalId)
            : new ManagedObjectReference(type, globalId.substring(0, colon), globalId.substring(colon + 1));
   }
}
