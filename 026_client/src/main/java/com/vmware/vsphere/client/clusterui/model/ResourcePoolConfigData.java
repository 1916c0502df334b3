/*
 * Binds a resource pool's runtime info and scale descendants setting. It also reads values across
 * relationships: the name and root flag of the pool named by scalableSharesAncestorRp, and the
 * name of the pool's cluster.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ResourcePool;

/**
 * Basic view data for resource pool.
 */
@QueryBinding("AnyResourcePool")
public class ResourcePoolConfigData extends IdentifiableQueryBinding {

   @Property("AnyResourcePool/runtime")
   public ResourcePool.RuntimeInfo runtimeInfo;

   @Property("AnyResourcePool/config/scaleDescendantsShares")
   public String scaleDescendantsShares;

   @Relationship("AnyResourcePool/scalableSharesAncestorRp")
   @Property("AnyResourcePool/name")
   public String scalableSharesAncestorRpName;

   /**
    * A Boolean wrapper, so it can hold null as well as true or false.
    */
   @Relationship("AnyResourcePool/scalableSharesAncestorRp")
   @Property("AnyResourcePool/isRootRP")
   public Boolean scalableSharesAncestorRpIsRootRP;

   @Relationship("AnyResourcePool/cluster")
   @Property("ClusterComputeResource/name")
   public String clusterName;
}
