package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data object for compatibility check result
 */
@Dto
public class CompatibilityCheckResult {
   // Localization key for the information string.
   public String localizationKey;
   // Localization arguments for the information string.
   public String[] localizationArgs;
}
