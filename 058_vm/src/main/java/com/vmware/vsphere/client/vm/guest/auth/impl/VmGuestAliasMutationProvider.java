/*
 * Adds and removes guest aliases on a VM through its AliasManager. Each apply overload first
 * checks that the spec is not null. It then builds a result whose effect names vmRef, and decrypts
 * the credentials in the spec against vmRef. Finally it calls the manager with the target VM taken
 * from spec.vm. Failures are not thrown to the caller: any exception after the null check is
 * stored in result.error and the result is still returned.
 */
package com.vmware.vsphere.client.vm.guest.auth.impl;

import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.vm.guest.auth.GuestAliasAdditionSpec;
import com.vmware.vsphere.client.vm.guest.auth.GuestAliasRemovalSpec;
import com.vmware.vsphere.client.vm.guest.auth.GuestAuthSpec;

/**
 * MutationProvider class for Guest Alias operations.
 */
public class VmGuestAliasMutationProvider implements MutationProvider {

   public OperationResult apply(ManagedObjectReference vmRef, GuestAliasAdditionSpec spec) {
      ValidationUtil.paramsNotNull(spec);

      OperationResult result = createGenericOperationResult(vmRef);

      try {
         // vmRef is used both to find the alias manager and to decrypt the credentials, while
         // spec.vm is the VM passed to the manager call, so the two references can differ.
         AliasManager aliasMgr = VmGuestUtilities.getAliasManager(vmRef);
         GuestAuthSpec guestAuthSpec = VmGuestUtilities.decrypt(spec.auth, vmRef);
         aliasMgr.addAlias(spec.vm, guestAuthSpec.guestAuth, spec.username, true, spec.base64Cert,
               spec.aliasInfo);
      }
      catch (Exception exception) {
         // The exception is caught rather than rethrown, so the caller must check result.error to
         // detect failure; the effect on vmRef is reported either way.
         result.error = exception;
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference vmRef, GuestAliasRemovalSpec spec) {
      ValidationUtil.paramsNotNull(spec);

      OperationResult result = createGenericOperationResult(vmRef);

      try {
         AliasManager aliasMgr = VmGuestUtilities.getAliasManager(vmRef);
         GuestAuthSpec guestAuthSpec = VmGuestUtilities.decrypt(spec.auth, vmRef);
         aliasMgr.removeAlias(spec.vm, guestAuthSpec.guestAuth, spec.username, spec.base64Cert,
               spec.subject);
      }
      catch (Exception exception) {
         result.error = exception;
      }

      return result;
   }

   // Private

   private OperationResult createGenericOperationResult(ManagedObjectReference vmRef) {
      OperationResult result = new OperationResult();
      OperationEffect effect = new OperationEffect();
      // Only vmRef is listed as affected, not spec.vm.
      effect.affectedEntites = new Object[] { vmRef };
      result.effect = effect;

      return result;
   }
}
