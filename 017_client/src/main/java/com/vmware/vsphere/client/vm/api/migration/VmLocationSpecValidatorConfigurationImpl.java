/*
 * Stores one mutable flag, read and written through the interface's getter and setter, saying
 * whether manual localization is required.
 */
package com.vmware.vsphere.client.vm.api.migration;

public class VmLocationSpecValidatorConfigurationImpl implements VmLocationSpecValidatorConfiguration {

   @Override
   public boolean getIsManualLocalizationRequired() {
      return _isManualLocalizationRequired;
   }

   @Override
   public void setIsManualLocalizationRequired(boolean value) {
      _isManualLocalizationRequired = value;
   }

   /**
    * Starts false, so a new instance reports no manual localization until the setter is called.
    */
   private boolean _isManualLocalizationRequired = false;
}
