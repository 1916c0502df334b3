/*
 * Reads the vApp counterpart of the resource pool check: owner, runtime, cluster, privileges and
 * every host under the vApp, with the same cluster-first choice of network filter object.
 */
package com.vmware.vsphere.client.vmui.provisioning.data;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("VirtualApp")
public class ProvisioningVAppCheckData {

   @Property("VirtualApp/owner")
   public ManagedObjectReference owner;

   @Relationship("VirtualApp/allHosts")
   @NestedQueryBinding
   public HostCheckData[] hostsData;

   @Property("VirtualApp/runtime")
   public ResourcePool.RuntimeInfo rpRuntime;

   @Property("VirtualApp/cluster")
   public ManagedObjectReference cluster;

   @Property("VirtualApp/grantedPrivileges")
   public String[] privileges;

   /**
    * With no cluster, falls back to the first host's provider; a null or empty hostsData throws at
    * that index.
    */
   public ManagedObjectReference getNetworkFilterObject() {
      if (cluster != null) {
         return cluster;
      }

      return (ManagedObjectReference) hostsData[0].provider;
   }
}
