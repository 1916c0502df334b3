/*
 * Query-bound model for a HostSystem that follows the host's parent to read that compute
 * resource's resource pool reference, and reads that pool's runtime info; toString prints every
 * field by reflection.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.builder.ToStringBuilder;

@QueryBinding("HostSystem")
public class HostResourcePoolData {

   @Relationship("HostSystem/parent") // ComputeResource
   @Property("AnyComputeResource/resourcePool")
   public ManagedObjectReference rpId;

   /**
    * Takes the same parent hop as rpId and then the resourcePool hop, so rpRuntime describes the
    * pool that rpId points to.
    */
   @Relationship({"HostSystem/parent", "AnyComputeResource/resourcePool"}) // ResourcePool
   @Property("ResourcePool/runtime")
   public ResourcePool.RuntimeInfo rpRuntime;

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }
}
