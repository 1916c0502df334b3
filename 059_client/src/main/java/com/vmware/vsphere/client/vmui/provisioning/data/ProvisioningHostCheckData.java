/*
 * Extends the shared host fields with the host's resource pool and parent reference, and uses the
 * parent to choose the object for network filtering.
 */
package com.vmware.vsphere.client.vmui.provisioning.data;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

@QueryBinding("HostSystem")
public class ProvisioningHostCheckData extends HostCheckData {

   @Relationship("HostSystem/resourcePool")
   @NestedQueryBinding
   public ResourcePoolData resourcePool;

   @Property("HostSystem/parent")
   public ManagedObjectReference parentComputeResource;

   /**
    * Returns the parent when it is a ClusterComputeResource, so a host in a cluster filters by its
    * cluster; for any other parent type it falls back to the host's own inherited provider, cast
    * to ManagedObjectReference.
    */
   public ManagedObjectReference getNetworkFilterObject() {
      if (ManagedObjectUtil.isOfType(parentComputeResource, ClusterComputeResource.class)) {
         return parentComputeResource;
      } else {
         return (ManagedObjectReference) provider;
      }
   }
}
