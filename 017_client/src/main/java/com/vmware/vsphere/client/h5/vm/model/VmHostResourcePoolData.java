/*
 * Query-bound model for a VirtualMachine giving its key, its host, and the key of that host's
 * resource pool, reached by following VirtualMachine/host and then HostSystem/resourcePool;
 * toString prints every field by reflection.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.builder.ToStringBuilder;

@QueryBinding("VirtualMachine")
public class VmHostResourcePoolData {

   @Property("@modelKey")
   public ManagedObjectReference vmRef;

   @Property("VirtualMachine/host") // HostSystem
   public ManagedObjectReference host;

   @Relationship({"VirtualMachine/host", "HostSystem/resourcePool"}) // ResourcePool
   @Property("ResourcePool/@modelKey")
   public ManagedObjectReference resourcePool;

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }
}
