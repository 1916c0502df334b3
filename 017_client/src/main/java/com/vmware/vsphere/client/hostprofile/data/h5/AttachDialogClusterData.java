/*
 * Query binding that loads, for each ClusterComputeResource, its name, its attached host profile
 * reference and that profile's name, the isClusterCMEnabled flag, and the cluster's hosts as
 * AttachDialogHostData entries.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("ClusterComputeResource")
public class AttachDialogClusterData extends IdentifiableQueryBinding {

   @Property("ClusterComputeResource/name")
   public String name;
   @Property("ClusterComputeResource/associatedHostProfile")
   public ManagedObjectReference hostProfile;
   @Property("ClusterComputeResource/associatedHostProfileName")
   public String hostProfileName;
   @Property("ClusterComputeResource/isClusterCMEnabled")
   public Boolean isClusterCMEnabled;

   /**
    * The hosts array is filled by a nested query that follows the cluster's host relationship, so
    * hosts arrive together with their cluster.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public AttachDialogHostData[] hosts;
}
