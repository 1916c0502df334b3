package com.vmware.vsphere.client.library.data;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Each field is filled from the property path in its annotation, so changing a path changes what
 * is fetched. Through allHosts, hostsData carries nested SusbcriptionsHostData results for every
 * host under the pool.
 */
@QueryBinding("ResourcePool")
public class SubscriptionsResourcePoolData {
   
   /*
    * Relationship with hosts residing in this resource pool
    * though there wont be any hosts for resource pool not contained in a cluster
    */
   @Relationship("ResourcePool/allHosts")
   @NestedQueryBinding
   public SusbcriptionsHostData[] hostsData;
   
   /*
    * Owner of this resource pool
    */
   @Property("ResourcePool/owner")
   public ManagedObjectReference owner;
   
   /*
    * Cluster containing this resource pool if
    * such cluster exists.
    */
   @Property("ResourcePool/cluster")
   public ManagedObjectReference cluster;
   
   /**
    * Granted Permissions for the selected resource pool
    */
   @Property("ResourcePool/grantedPrivileges")
   public String[] privileges;
}
