/*
 * Binds a cluster's DRS enabled flag and its current EVC mode key, and derives whether EVC is on.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("ClusterComputeResource")
public class VmFtCompatibilityClusterData {
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean isDrsEnabled;

   @Property("ClusterComputeResource/summary/currentEVCModeKey")
   private String currentEVCModeKey;

   /**
    * Returns true whenever the key is non-null, even for an empty string. For example, a null key
    * gives false.
    */
   public boolean getIsEvcEnabled() {
      return currentEVCModeKey != null;
   }
}
