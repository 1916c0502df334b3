package com.vmware.vsphere.client.common.spbm.data;

import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;

import java.util.Map;

public class CompatibleStorageData {

   public ManagedObjectReference[] datastoreRefs;

   public ManagedObjectReference[] storagePodsRefs;

   @optional
   public CompatibilityResult[] compatibilityResults;

   /**
    * The replication group info objects for the datastores that returned PlacementFaultList in the
    * compatibility results, and currently contain replication group information, if any
    */
   @optional
   public ReplicationGroupInfo[] replicationGroupInfo;

   /**
    * The references of the datastores that have no HBR replication group information but must be assignable and thus
    * may have replication group.
    */
   @optional
   public ManagedObjectReference[] datastoresWithReplicationGroupsRefs;
   @optional
   public Map<String, String> datastoreIdsToDefaultProfiles;

}
