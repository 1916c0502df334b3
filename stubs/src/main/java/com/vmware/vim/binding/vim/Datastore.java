// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("Datastore")
public interface Datastore extends ManagedEntity {
   HostMount[] getHost();
   void getHost(Future<HostMount[]> result);
   ManagedObjectReference getBrowser();
   Info getInfo();
   Summary getSummary();
   void refreshStorageInfo();
   ManagedObjectReference[] getVm();
   StoragePlacementResult enterMaintenanceMode();
   ManagedObjectReference exitMaintenanceMode();
   boolean isClusteredVmdkEnabled();
   Capability getCapability();
   StorageResourceManager.IORMConfigInfo getIormConfiguration();
   public static class Capability extends DataObject {
      public boolean perFileThinProvisioningSupported;
      public boolean rawDiskMappingsSupported;
      public boolean storageIORMSupported;
      public Boolean clusteredVmdkSupported;
      public boolean isPerFileThinProvisioningSupported() {
         return perFileThinProvisioningSupported;
      }
   }
   public static class HostMount extends DataObject {
      public ManagedObjectReference key;
      public MountInfo mountInfo;
      public ManagedObjectReference getKey() {
         return key;
      }
      public MountInfo getMountInfo() {
         return mountInfo;
      }
   }
   public static class Info extends DataObject {
      public String url;
      public String containerId;
      public long freeSpace;
      public String name;
      public Long maxVirtualDiskCapacity;
      public long maxFileSize;
      public String aliasOf;
      public String getName() {
         return name;
      }
   }
   public static class Summary extends DataObject {
      public String url;
      public ManagedObjectReference datastore;
      public String name;
      public long capacity;
      public long freeSpace;
      public Long uncommitted;
      public boolean accessible;
      public Boolean multipleHostAccess;
      public String type;
      public String maintenanceMode;
      public ManagedObjectReference getDatastore() {
         return datastore;
      }
      public String getType() {
         return type;
      }
      /**
       * Only normal is defined in this stub, unlike the vSphere API enum, which also has
       * enteringMaintenance and inMaintenance.
       */
      public enum MaintenanceModeState {
         normal;
      }
   }
}
