package com.vmware.vsphere.client.hostprofile.cluster.h5;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The reference starts as null until a caller sets it.
 */
public class ClusterHostProfileComplianceCheckSpec {
   // MoRef to Host Profiles to include in the spec
   public ManagedObjectReference hostProfile;

}
