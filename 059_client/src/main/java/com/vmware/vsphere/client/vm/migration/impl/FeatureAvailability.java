package com.vmware.vsphere.client.vm.migration.impl;

/**
 * Availability flag of a feature, identified by its id.
 */
class FeatureAvailability {
   public String featureId;
   public Boolean available;

   /**
    * Leaves both fields null, so available may be unset as well as true or false.
    */
   public FeatureAvailability() {

   }

   public FeatureAvailability(String featureId, Boolean available) {
      this.featureId = featureId;
      this.available = available;
   }
}
