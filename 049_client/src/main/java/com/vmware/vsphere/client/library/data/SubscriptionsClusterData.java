package com.vmware.vsphere.client.library.data;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/*
 * Info about clusters relevant when trying to
 * create subscription via the properties wizard.
 * To be used for retrieving all hosts residing in the cluster
 */
@QueryBinding("ClusterComputeResource")
public class SubscriptionsClusterData {
   /*
    * Relationship with hosts of this cluster
    */
   @Relationship("ClusterComputeResource/host")
   @NestedQueryBinding
   public SusbcriptionsHostData[] hostsData;
   
   /*
    * Whether the DRS is on for this cluster.
    */
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean drsEnabled;
   
   /**
    * Granted Permissions for the cluster
    */
   @Property("ClusterComputeResource/grantedPrivileges")
   public String[] privileges;
   
   /**
    * ResourcePool of the cluster
    */
   @Property("ClusterComputeResource/resourcePool")
   public ManagedObjectReference resourcePool;
}
