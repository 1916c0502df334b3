/*
 * Query model of a resource pool mapping its name, config, resourcePool and vm properties onto
 * name, configSpec, childRps and vms.
 */
package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;

/**
 * A resource pool: its name, configuration, child pools and virtual machines.
 */
@type("ResourcePool")
public class RpDataModel extends DataModel {

   @Property(name="name")
   public String name;

   /**
    * Read as a ResourceConfigSpec, the same type as the empty spec in Constants.
    */
   @Property(name="config")
   public ResourceConfigSpec configSpec;

   @Property(name="resourcePool")
   public ManagedObjectReference[] childRps;

   @Property(name="vm")
   public ManagedObjectReference[] vms;
}
