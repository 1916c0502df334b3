package com.vmware.vsphere.client.hostprofile.cluster;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Both references start as null until a caller sets them.
 */
public class ClusterProfileComplianceCheckSpec {
   // MoRef to Cluster Profile to include in the spec
   public ManagedObjectReference clusterProfile;

   // MoRef to Host Profiles to include in the spec
   public ManagedObjectReference hostProfile;
}
