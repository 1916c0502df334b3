/*
 * Holds one server's immutable compatibility verdict; LinkedVcGroupImpl builds it from the checker
 * or from a caught CompatibilityException's message, and LinkedVcGroupCompatibilityResult joins
 * the messages of incompatible ones.
 */
package com.vmware.vise.vim.commons.vcservice;

/**
 * Whether the client can work with a manager server, and why not.
 */
public class VcServiceCompatibilityResult {
   private final VcService _vcService;
   private final boolean _compatible;
   /**
    * Null when no checker is set, since that path passes compatible with no message.
    */
   private final String _localizedErrorMessage;

   public VcServiceCompatibilityResult(VcService vcService, boolean compatible,
         String localizedErrorMessage) {
      _vcService = vcService;
      _compatible = compatible;
      _localizedErrorMessage = localizedErrorMessage;
   }

   public VcService getVcService() {
      return _vcService;
   }

   public boolean isCompatible() {
      return _compatible;
   }

   public String getLocalizedErrorMessage() {
      return _localizedErrorMessage;
   }
}
