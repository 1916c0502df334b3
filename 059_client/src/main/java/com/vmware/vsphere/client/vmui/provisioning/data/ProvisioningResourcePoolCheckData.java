/*
 * Reads a resource pool's name, runtime, owner, cluster, vApp flag, privileges and all of its
 * hosts, and chooses from these the object used for network filtering.
 */
package com.vmware.vsphere.client.vmui.provisioning.data;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("ResourcePool")
public class ProvisioningResourcePoolCheckData {

   @Property("ResourcePool/name")
   public String name;

   @Property("ResourcePool/runtime")
   public ResourcePool.RuntimeInfo rpRuntime;

   @Property("ResourcePool/owner")
   public ManagedObjectReference owner;

   @Relationship("ResourcePool/allHosts")
   @NestedQueryBinding
   public HostCheckData[] hostsData;

   @Property("ResourcePool/cluster")
   public ManagedObjectReference cluster;

   @Property("ResourcePool/isInVApp")
   public boolean isInVapp;

   @Property("ResourcePool/grantedPrivileges")
   public String[] privileges;

   /**
    * Prefers the pool's cluster; when cluster is null it uses the first host's provider, so
    * hostsData must then hold at least one entry or indexing it fails.
    */
   public ManagedObjectReference getNetworkFilterObject() {
      if (cluster != null) {
         return cluster;
      }

      return (ManagedObjectReference) hostsData[0].provider;
   }
}
