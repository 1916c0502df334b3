/*
 * Extends the pool config binding with allocation data: the full config spec, sharesScalable,
 * owner and summary. It also fetches the parent pool's runtime through the parent relationship.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Resource pool allocation/reservations data model
 */
@QueryBinding("AnyResourcePool")
public class ResourcePoolData extends ResourcePoolConfigData {

   @Property("AnyResourcePool/config")
   public ResourceConfigSpec config;

   /**
    * Read through the parent relationship, so this is the parent's runtime, not the inherited
    * runtimeInfo of this pool.
    */
   @Relationship("AnyResourcePool/parent")
   @Property("AnyResourcePool/runtime")
   public ResourcePool.RuntimeInfo parentRuntime;

   @Property("AnyResourcePool/runtime/sharesScalable")
   public String sharesScalable;

   @Property("AnyResourcePool/owner")
   public ManagedObjectReference owner;

   @Property("AnyResourcePool/summary")
   public ResourcePool.Summary summary;

}
