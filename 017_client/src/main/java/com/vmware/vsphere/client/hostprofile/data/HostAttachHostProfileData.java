package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Provides host profile information in scope of a single host.
 */
@QueryBinding("HostSystem")
@Dto
public class HostAttachHostProfileData {

   /**
    * Name of the host.
    */
   @Property("HostSystem/name")
   public String hostName;

   /**
    * Reference to the host profile with which the host is associated
    * directly.
    */
   @Property("HostSystem/associatedHostProfile")
   public ManagedObjectReference associatedHostProfile;

   /**
    * Reference to the host profile with which the host is associated through
    * its parent cluster.
    */
   @Property("ClusterComputeResource/associatedHostProfile")
   @Relationship("HostSystem/parent")
   public ManagedObjectReference associatedHostProfileForCluster;

   /**
    * Array of the host profiles that are compatible with the host.
    */
   @NestedQueryBinding
   @Relationship("HostSystem/compatibleHostprofile")
   public HostProfileData[] compatibleHostProfileData;
}
