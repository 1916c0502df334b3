package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for the result of IDs-Retrieve-StorageProfileContainerCompatibility.
 *
 */
@Dto
public class StorageProfileContainerCompatibilityData {
   /**
    * Byte totals use long because capacities above 2 GiB, 2^31 bytes, overflow an int.
    */
   public long totalCompatibleCapacityInBytes;
   public long freeCompatibleCapacityInBytes;
   public long totalIncompatibleCapacityInBytes;
   public long freeIncompatibleCapacityInBytes;
   public List<StorageContainerCompatibilityInfo> standaloneDatastoreCompatibility;
   public List<StoragePodContainerCompatibilityInfo> storagePodCompatibility;

   /**
    * Lists start empty, never null, so results can be appended without a null check.
    */
   public StorageProfileContainerCompatibilityData() {
      standaloneDatastoreCompatibility = new ArrayList<>();
      storagePodCompatibility = new ArrayList<>();
   }
   /**
    * Container for a result of StorageProfileContainerCompatibility for a
    * single datastore.
    */
   @Dto
   public static class StorageContainerCompatibilityInfo {
      public ManagedObjectReference mor;
      public String displayName;
      public String datacenterDisplayName;
      public String formattedType;  // Datastore type formatted by data-access&descriptions component.
      /**
       * Boxed, so null means the size is not known rather than zero.
       */
      public Long capacityInBytes;
      public Long freeSpaceBytes;
      public List<String> warnings;
      public List<String> errors;
      public boolean isCompatibile;

      // If the storage object is a datastore in storage pod,
      // the two fields below contain information about the parent StoragePod.
      public ManagedObjectReference podMor;
      /**
       * Left null for standalone datastores, since they have no parent pod.
       */
      public String podDisplayName;
   }

   /**
    * Container for a result of StorageProfileContainerCompatibility for a
    * storage pod.
    */
   @Dto
   public static class StoragePodContainerCompatibilityInfo
         extends StorageContainerCompatibilityInfo {
      /**
       * Sets isStoragePod at construction, so pods can be told apart from datastores that share
       * the base type.
       */
      public StoragePodContainerCompatibilityInfo() {
         datastoreCompatibility = new ArrayList<StorageContainerCompatibilityInfo>();
         isStoragePod = true;
      }
      /**
       * Results for the member datastores of this pod, starting empty.
       */
      public List<StorageContainerCompatibilityInfo> datastoreCompatibility;
      public boolean isStoragePod;
   }
}
