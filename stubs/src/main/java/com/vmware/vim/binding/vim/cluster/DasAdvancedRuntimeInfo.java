// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DasAdvancedRuntimeInfo extends DynamicData {
   public VmcpCapabilityInfo vmcpSupported;
   public HeartbeatDatastoreInfo[] heartbeatDatastoreInfo;

   public VmcpCapabilityInfo getVmcpSupported() {
      return vmcpSupported;
   }

   public HeartbeatDatastoreInfo[] getHeartbeatDatastoreInfo() {
      return heartbeatDatastoreInfo;
   }

   public static class HeartbeatDatastoreInfo extends DynamicData {
      public ManagedObjectReference datastore;
      public ManagedObjectReference[] hosts;

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public ManagedObjectReference[] getHosts() {
         return hosts;
      }
   }

   public static class VmcpCapabilityInfo extends DynamicData {
      public boolean storageAPDSupported;
      public boolean storagePDLSupported;

      public boolean isStorageAPDSupported() {
         return storageAPDSupported;
      }

      public boolean isStoragePDLSupported() {
         return storagePDLSupported;
      }
   }
}
