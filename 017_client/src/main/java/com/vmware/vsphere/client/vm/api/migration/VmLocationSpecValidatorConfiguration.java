package com.vmware.vsphere.client.vm.api.migration;

public interface VmLocationSpecValidatorConfiguration {

   /**
    * Indicates whether manual localization is required.
    */
   public boolean getIsManualLocalizationRequired();

   /**
    * Sets the flag; the Impl class starts it as false.
    */
   public void setIsManualLocalizationRequired(boolean value);
}
