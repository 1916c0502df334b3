/*
 * Adapts ExtensionServiceAwareVcCompatibilityChecker to the CompatibilityChecker contract. The
 * constructor wraps the given extension service in that checker, and verify delegates to it.
 * Verify turns either an incompatible result or a CompatibilityException into a
 * VcCompatibilityException, which is a MethodFault.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.vim.commons.vcservice.CompatibilityException;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroupCompatibilityResult;
import com.vmware.vise.vim.vcservice.ExtensionServiceAwareVcCompatibilityChecker;

/**
 * Checks compatibilities of the vCenter Servers in the
 * LinkedVcGroup. It forwards the compatibility checking to an
 * ExtensionServiceAwareVcCompatibilityChecker.
 *
 * @deprecated use {@link ExtensionServiceAwareVcCompatibilityChecker}
 *       instead
 */
@Deprecated
public class VcCompatibilityChecker implements CompatibilityChecker {
   private final ExtensionService _extensionService;
   /**
    * Built once from the same extension service that getExtensionService returns, so both refer to
    * the same service.
    */
   private final ExtensionServiceAwareVcCompatibilityChecker _checker;

   public VcCompatibilityChecker(ExtensionService extensionService) {
      this._extensionService = extensionService;
      this._checker = new ExtensionServiceAwareVcCompatibilityChecker(
            extensionService);
   }

   public ExtensionService getExtensionService() {
      return this._extensionService;
   }

   @Override
   public void verify(LinkedVcGroup linkedVcGroup) throws MethodFault {
      try {
         // The delegate can report an incompatible group through its result as well as by throwing
         // CompatibilityException, so both paths must end in a VcCompatibilityException.
         LinkedVcGroupCompatibilityResult compResult = this._checker.verify(linkedVcGroup);
         if (!compResult.isCompatible()) {
            String errorMessage = compResult.getLocalizedErrorMessage();
            throw new VcCompatibilityException(errorMessage);
         }
      } catch (CompatibilityException e) {
         // rethrow as a MethodFault
         throw new VcCompatibilityException(e.getMessage(), e);
      }
   }
}
