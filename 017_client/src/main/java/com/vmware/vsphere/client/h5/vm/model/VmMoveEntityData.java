/*
 * Query-bound model for a VirtualMachine that gathers where the VM sits in the inventory: its
 * folders, datacenter, resource pool and parent vApp, plus two values reached through the resource
 * pool, namely that pool's parent and its parent host. toString prints every field by reflection.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.builder.ToStringBuilder;

@QueryBinding("VirtualMachine")
public class VmMoveEntityData {

   @Property("@modelKey")
   public ManagedObjectReference vmRef;

   @Property("VirtualMachine/vmFolder")
   public ManagedObjectReference vmFolders[];

   @Property("VirtualMachine/dc")
   public ManagedObjectReference datacenter;

   @Property("VirtualMachine/resourcePool")
   public ManagedObjectReference resourcePool;

   /**
    * Both rpParent and parentHost start from the VM's resource pool and take one more hop, so both
    * describe the same pool that resourcePool holds.
    */
   @Relationship({"VirtualMachine/resourcePool", "ResourcePool/parent"})
   @Property("AnyResourcePool/@modelKey")
   public ManagedObjectReference rpParent;

   @Relationship({"VirtualMachine/resourcePool", "ResourcePool/parentHost"})
   @Property("HostSystem/@modelKey")
   public ManagedObjectReference parentHost;

   @Property("VirtualMachine/parentVApp")
   public ManagedObjectReference parentVApp;

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }
}
