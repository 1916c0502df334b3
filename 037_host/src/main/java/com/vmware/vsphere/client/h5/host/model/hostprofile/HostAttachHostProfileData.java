package com.vmware.vsphere.client.h5.host.model.hostprofile;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds information about the attached and compatible host profiles of a
 * host, if any.
 */
@QueryBinding("HostSystem")
public class HostAttachHostProfileData {

   /**
    * Host name.
    */
   @Property("HostSystem/name")
   public String hostName;

   /**
    * Host profile associated with the parent cluster of the host.
    */
   @Relationship("HostSystem/parent")
   @Property("ClusterComputeResource/associatedHostProfile")
   public ManagedObjectReference associatedHostProfileForCluster;

   /**
    * Associated host profile (via object itself).
    */
   @Property("HostSystem/associatedHostProfile")
   public ManagedObjectReference associatedHostProfile;

   /**
    * Compatible host profiles for the host.
    */
   @Relationship("HostSystem/compatibleHostprofile")
   @NestedQueryBinding
   public HostProfileData[] compatibleHostProfileData;
}
