/*
 * Applies alias changes to a VM's guest through the vCenter alias manager. One entry point adds
 * each listed certificate for a guest user, and the other removes aliases spec by spec. Both look
 * up the alias manager and decrypt the caller's credentials through VmGuestUtilities before
 * calling the guest. Both return an OperationResult naming vmRef as the affected entity. Failures
 * in the guest calls are stored in result.error rather than thrown, except where noted below.
 */
package com.vmware.vsphere.client.vm.guest.auth.impl;

import com.vmware.vim.binding.vim.fault.GuestMultipleMappings;
import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.vm.guest.auth.GuestAliasAdditionSpec;
import com.vmware.vsphere.client.vm.guest.auth.GuestAliasRemovalSpec;
import com.vmware.vsphere.client.vm.guest.auth.GuestAuthSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements mutations regarding authentication with Alias manager. Support
 * adding and removal of aliases.
 */
public class VmGuestAliasMutationProvider implements MutationProvider {

   private static Log _logger = LogFactory.getLog(VmGuestAliasMutationProvider.class);

   // Add alias
   public OperationResult apply(ManagedObjectReference vmRef, GuestAliasAdditionSpec spec) {
      // Validation runs outside the try, so a null spec, a null spec.vm, or a null or empty
      // certificate array throws to the caller instead of landing in result.error.
      Validate.notNull(spec);
      Validate.notNull(spec.vm);
      Validate.notEmpty(spec.base64Cert);
      final OperationResult result = createGenericOperationResult(vmRef);
      try {
         // The alias manager and credentials are resolved from vmRef, while the guest call below
         // targets spec.vm. Lookup or decryption failures are caught by the outer handler.
         final AliasManager aliasMgr = VmGuestUtilities.getAliasManager(vmRef);
         final GuestAuthSpec guestAuthSpec = VmGuestUtilities.decrypt(spec.auth, vmRef);
         // Each certificate is added separately with the same user and alias info. A
         // GuestMultipleMappings fault for one is only logged as a warning, so an already-mapped
         // certificate does not fail the batch.
         for (String base64Cert : spec.base64Cert) {
            try {
               aliasMgr.addAlias(spec.vm, guestAuthSpec.guestAuth, spec.username, true, base64Cert,
                     spec.aliasInfo);
            } catch (GuestMultipleMappings gmmError) {
               _logger.warn("Guest mapping already exists", gmmError);
            }
         }
      } catch (Exception exception) {
         _logger.error("Failed to add alias.", exception);
         result.error = exception;
      }
      return result;
   }

   // Remove alias
   public OperationResult apply(ManagedObjectReference vmRef, GuestAliasRemovalSpec[] removalSpecs)
         throws Exception {
      // A null or empty array throws before any guest call is made.
      Validate.notEmpty(removalSpecs);
      final OperationResult result = createGenericOperationResult(vmRef);
      // Unlike the add path, the alias manager lookup is outside any try, so a failure here throws
      // from apply.
      final AliasManager aliasMgr = VmGuestUtilities.getAliasManager(vmRef);
      final List<Exception> faults = new ArrayList<Exception>();

      // Each spec is decrypted and removed on its own. A failure is logged and collected, and the
      // remaining specs still run.
      for (GuestAliasRemovalSpec spec : removalSpecs) {
         try {
            final GuestAuthSpec guestAuthSpec = VmGuestUtilities.decrypt(spec.auth, vmRef);

            aliasMgr.removeAlias(spec.vm, guestAuthSpec.guestAuth, spec.username, spec.base64Cert,
                  spec.subject);
         } catch (Exception exception) {
            _logger.error("Failed to remove alias.", exception);
            faults.add(exception);
         }
      }
      // A single fault is returned as is, while several are wrapped in a CompositeException with
      // an empty message. Example: three specs where the second and third fail give a composite
      // holding both faults; if none fails, result.error stays unset.
      if (!faults.isEmpty()) {
         result.error =
               faults.size() > 1 ? newCompositeException("", faults.toArray(new Exception[faults
                     .size()])) : faults.get(0);
      }

      return result;
   }

   /**
    * Builds the result shared by both paths, with vmRef as the only affected entity.
    */
   private OperationResult createGenericOperationResult(ManagedObjectReference vmRef) {
      final OperationResult result = new OperationResult();
      final OperationEffect effect = new OperationEffect();
      effect.affectedEntites = new Object[] { vmRef };
      result.effect = effect;
      return result;
   }

   /**
    * Wraps the nested faults and sets the message after construction.
    */
   private CompositeException newCompositeException(String message, Exception... nestedExceptions) {
      CompositeException ce = new CompositeException(nestedExceptions);
      ce.setMessage(message);
      return ce;
   }
}
