// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface DatastoreSystem extends ManagedObject {
   DatastoreSystem.Capabilities getCapabilities();
   ManagedObjectReference createNasDatastore(NasVolume.Specification spec);
   ManagedObjectReference createVmfsDatastore(VmfsDatastoreCreateSpec spec);
   ManagedObjectReference createVvolDatastore(DatastoreSystem.VvolDatastoreSpec spec);
   ManagedObjectReference extendVmfsDatastore(ManagedObjectReference datastore, VmfsDatastoreExtendSpec spec);
   ManagedObjectReference expandVmfsDatastore(ManagedObjectReference datastore, VmfsDatastoreExpandSpec spec);
   ManagedObjectReference resignatureUnresolvedVmfsVolume(UnresolvedVmfsResignatureSpec resolutionSpec);
   void removeDatastore(ManagedObjectReference datastore);
   void enableClusteredVmdkSupport(ManagedObjectReference datastore);
   void disableClusteredVmdkSupport(ManagedObjectReference datastore);
   void updateLocalSwapDatastore(ManagedObjectReference datastore);
   ScsiDisk[] queryAvailableDisksForVmfs(ManagedObjectReference datastore);
   VmfsDatastoreOption[] queryVmfsDatastoreCreateOptions(String devicePath, int vmfsMajorVersion);
   VmfsDatastoreOption[] queryVmfsDatastoreExtendOptions(ManagedObjectReference datastore, String devicePath, boolean suppressExpandCandidates);
   VmfsDatastoreOption[] queryVmfsDatastoreExpandOptions(ManagedObjectReference datastore);

   public static class Capabilities extends DataObject {
      private static final long serialVersionUID = 1L;

      public Boolean vmfsExtentExpansionSupported;
   }

   public static class VvolDatastoreSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public String name;
      public String scId;
   }
}
