// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;

public class DasAdvancedRuntimeInfo extends DynamicData {
   public VmcpCapabilityInfo vmcpSupported;
   public VmcpCapabilityInfo getVmcpSupported() {
      return vmcpSupported;
   }
   public static class HeartbeatDatastoreInfo extends DynamicData {
   }
   public static class VmcpCapabilityInfo extends DynamicData {
      public boolean storageAPDSupported;
      public boolean storagePDLSupported;
      public boolean isStoragePDLSupported() {
         return storagePDLSupported;
      }
   }
}
