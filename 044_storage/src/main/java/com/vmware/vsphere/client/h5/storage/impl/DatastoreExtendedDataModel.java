/*
 * Derives boolean datastore properties for the data service from annotated source properties. It
 * answers whether the VMFS mount and unmount actions apply, whether space reclamation is enabled,
 * whether a connected host exists, and whether entering maintenance mode is offered. Each method
 * is static and reads only its inputs. The mount and unmount methods share one H5StorageUtil
 * check, told apart by a boolean flag.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;

public class DatastoreExtendedDataModel {

   @DerivedProperty("Datastore/isUnmountVmfsDatastoreActionAvailable")
   public static boolean isUnmountVmfsDatastoreActionAvailable
         (@SourceProperty("Datastore/hostMount") Datastore.HostMount[] hostMounts,
         @SourceProperty("Datastore/info") Datastore.Info info) {
      // Passing true selects the unmount form of the shared check, and the mount property passes
      // false.
      return H5StorageUtil.checkMountUnmountVmfsDatastoreActionAvailability(true, info, hostMounts);
   }

   @DerivedProperty("Datastore/isMountVmfsDatastoreActionAvailable")
   public static boolean isMountVmfsDatastoreActionAvailable
      (@SourceProperty("Datastore/hostMount") Datastore.HostMount[] hostMounts,
      @SourceProperty("Datastore/info") Datastore.Info info) {
      return H5StorageUtil.checkMountUnmountVmfsDatastoreActionAvailability(false, info, hostMounts);
   }

   @DerivedProperty("Datastore/isSpaceReclamationEnabled")
   public static boolean isSpaceReclamationEnabled(@SourceProperty("Datastore/info") Datastore.Info info,
       @SourceProperty("Datastore/connectedHost") ManagedObjectReference connectedHost,
       @SourceProperty("Datastore/summary/type") String dsType) {
      // Non-VMFS info and vSAN direct types are ruled out first, which also keeps the cast below
      // from failing.
      if (!(info instanceof VmfsDatastoreInfo) || H5StorageUtil.isVsanDirectDatastore(dsType)) {
         return false;
      }
      VmfsDatastoreInfo vmfsDatastoreInfo = (VmfsDatastoreInfo)info;
      // For example, VMFS major version 5 gives false, and version 6 gives true only when a
      // connected host is present.
      return vmfsDatastoreInfo.vmfs != null && vmfsDatastoreInfo.vmfs.majorVersion >= 6
             && connectedHost != null;
   }

   @DerivedProperty("Datastore/hasConnectedHostWithConfigPrivilege")
   public static boolean hasConnectedHostWithConfigPrivilege
         (@SourceProperty("Datastore/connectedHost") ManagedObjectReference connectedHost) {
      // True exactly when the connectedHost source property is non-null.
      return connectedHost != null;
   }

   /**
    * Returns true only if the Datastore belongs to a StoragePod and its maintenance mode state is normal
    *
    * @param parent the parent pod returned by "Datastore/parentPod" property
    * @param maintenanceMode datastore maintenance mode
    * @return true only if the Datastore belongs to a StoragePod and its maintenance mode state is normal
    */
   @DerivedProperty("Datastore/enterMaintenanceModeAvailable")
   public static boolean getEnterMaintenanceModeAvailable(@SourceProperty("Datastore/parentPod")
         ManagedObjectReference parent,
         @SourceProperty("Datastore/summary/maintenanceMode") String maintenanceMode) {
       // The parent must be of type "StoragePod", and any maintenance mode other than "normal",
       // including null, gives false.
       return parent != null &&
             StoragePod.class.getSimpleName().equals(parent.getType()) &&
             Datastore.Summary.MaintenanceModeState.normal.name().equals(maintenanceMode);
   }
}
