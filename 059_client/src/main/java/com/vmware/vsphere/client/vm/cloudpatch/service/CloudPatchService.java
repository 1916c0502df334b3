package com.vmware.vsphere.client.vm.cloudpatch.service;

import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.cloudpatch.error.CloudCredentialsInvalidError;
import com.vmware.vsphere.client.vm.cloudpatch.error.CloudCredentialsRequiredError;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;

/**
 * Turns relocate and clone failures into credential errors, but only for cross-server operations
 * while running in VMC gateway mode.
 */
public class CloudPatchService {
   static final String SIGNATURE_VERIFICATION_ERROR = "Signature verification error. No verification key available.";
   static final String VMC_GATEWAY_PROPERTY = "vmc.gateway.mode";

   private boolean _isRunningOnVmcGateway = false;

   public CloudPatchService(ConfigurationService configuratoinService) {
      String property = configuratoinService.getProperty(VMC_GATEWAY_PROPERTY);
      // A missing property, or any value other than "true" in any letter case, leaves gateway mode
      // off.
      _isRunningOnVmcGateway = (property != null && property.equalsIgnoreCase("true"));
   }

   /**
    * Interpret a relocate error in the context of VMC
    * @param err raw error
    * @param specPair relocate location spec that contained the target VM
    *          and relocate spec that caused the error
    * @return VMC-friendly error
    */
   public Exception handleRelocateError(Exception err, LocationSpecPair specPair) {
      // Without a relocate spec there is no destination to compare, so the raw error is returned
      // unchanged.
      return ((specPair != null) && (specPair.spec != null))
              ? handleError(err, specPair.entity, specPair.spec.relocateSpec)
              : err;
  }

   /**
    * Interpret a clone error in the context of VMC
    * @param err raw error
    * @param spec VM clone spec that contained the source VM
    *          and relocate location that caused the error
    * @return VMC-friendly error
    */
   public Exception handleCloneError(Exception err, VmCloneSpec spec) {
      // Both the clone spec and its location are needed to find the destination; otherwise the raw
      // error passes through.
      return ((spec != null) && (spec.cloneSpec != null) && (spec.cloneSpec.location != null))
              ? handleError(err, spec.vm, spec.cloneSpec.location)
              : err;
  }

   /**
    * Interpret a relocate or clone error in the context of VMC
    * @param err raw error
    * @param vm VM that the operation was attempted on
    * @param location relocate spec that caused the error
    * @return VMC-friendly error
    */
   public Exception handleError(Exception err, ManagedObjectReference vm, RelocateSpec location) {
      // All three conditions must hold; otherwise every error, InvalidLogin included, is returned
      // untouched.
      if ((location != null) && _isRunningOnVmcGateway && isCrossVcOperation(vm, location)) {
         // A SystemError with exactly this reason means no credentials were supplied, as opposed
         // to wrong ones.
         if (isSignatureVerificationError(err)) {
            return new CloudCredentialsRequiredError(err);
         } else if (err instanceof InvalidLogin) {
            // This operation failed and the user's credentials failed verification
            return new CloudCredentialsInvalidError(err);
         }
      }
      return err;
   }

   private boolean isCrossVcOperation(ManagedObjectReference vm, RelocateSpec spec) {
      // A spec with no pool, host or datastore yields a null destination GUID, which never
      // matches, so it counts as cross-server.
      return (vm != null) && !vm.getServerGuid().equals(getDestinationServerGuid(spec));
   }

   private boolean isSignatureVerificationError(Exception err) {
      if (!(err instanceof SystemError)) {
         return false;
      }
      SystemError sysErr = (SystemError)err;
      // Exact, case-sensitive match on the reason text.
      return ((sysErr.getReason() != null) && sysErr.getReason().equals(SIGNATURE_VERIFICATION_ERROR));
   }

   /**
    * @param spec relocate spec
    * @return server GUID of the target pool/host/datastore
    */
   private static String getDestinationServerGuid(RelocateSpec spec) {
      // Pool takes precedence over host, then datastore; the first one set decides the destination
      // server.
      ManagedObjectReference target = null;
      if (spec.pool != null) {
         target = spec.pool;
      } else if (spec.host != null) {
         target = spec.host;
      } else if (spec.datastore != null) {
         target = spec.datastore;
      }
      return (target != null) ? target.getServerGuid() : null;
   }
}
