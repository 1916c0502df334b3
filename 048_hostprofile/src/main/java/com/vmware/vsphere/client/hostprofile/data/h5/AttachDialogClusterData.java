/*
 * Maps one ClusterComputeResource query result onto public fields: the cluster name and its
 * associated host profile, both as a reference and as a name.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding(value = "ClusterComputeResource")
public class AttachDialogClusterData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/name")
   public String name;

   @Property("ClusterComputeResource/associatedHostProfile")
   public ManagedObjectReference hostProfile;

   @Property("ClusterComputeResource/associatedHostProfileName")
   public String hostProfileName;

   /**
    * Filled by a nested query that follows the cluster's host relationship, giving one
    * AttachDialogHostData per member host.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public AttachDialogHostData[] hosts;
}
