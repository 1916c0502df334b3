package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.DeferredSettingsValidationResult;

import java.util.List;
import java.util.Map;

/**
 * Holds both the generic errors and the per-host validation results
 * of validating host customizations.
 */
public class HostCustomizationIntermediateValidationResult {
   public List<Exception> genericErrors;
   /**
    * Per-host results keyed by host reference; failures not tied to a single host go to
    * genericErrors.
    */
   public Map<ManagedObjectReference,
            DeferredSettingsValidationResult> hostToValidationResult;
   public Object cachedResults;
}
