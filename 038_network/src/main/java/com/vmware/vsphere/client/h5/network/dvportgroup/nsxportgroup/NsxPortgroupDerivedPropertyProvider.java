/*
 * Derived model properties for distributed portgroups, each computed by a pure static function
 * from a single source property.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.nsxportgroup;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;

public class NsxPortgroupDerivedPropertyProvider {
   
   @DerivedProperty("DistributedVirtualPortgroup/isNsxPortgroup")
   public static boolean isNsxPortgroup(
         @SourceProperty("DistributedVirtualPortgroup/config/backingType")
         String backingType) {
      if (backingType == null) {
         return false;
      }
      
      // The comparison is case-sensitive against the string form of the nsx constant, so any other
      // backing type gives false.
      return DistributedVirtualPortgroup.BackingType.nsx.toString()
            .equals(backingType);
   }
   
   @DerivedProperty("DistributedVirtualPortgroup/vni")
   public static String vni(
         @SourceProperty("DistributedVirtualPortgroup/config/defaultPortConfig")
         DistributedVirtualPort.Setting defaultPortConfig) {
      // A setting that is not a VmwarePortConfigPolicy, a missing VNI, or a value of zero or below
      // each give the empty string rather than null. For example, a VNI value of 5001 gives "5001"
      // and a value of 0 gives "".
      if (defaultPortConfig instanceof VmwarePortConfigPolicy) {
         VmwarePortConfigPolicy vmwarePortConfigPolicy = (VmwarePortConfigPolicy) defaultPortConfig;
         if (vmwarePortConfigPolicy.VNI != null
               && vmwarePortConfigPolicy.VNI.value != null
               && vmwarePortConfigPolicy.VNI.value > 0) {
            return vmwarePortConfigPolicy.VNI.value.toString();
         }
      }
      
      return "";
   }
}
