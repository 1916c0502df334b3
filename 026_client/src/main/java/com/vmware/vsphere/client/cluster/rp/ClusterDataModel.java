package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;

/**
 * What the resource-pool tree snapshot and its restore read of a cluster: its root resource pool,
 * the pools directly under it and whether DRS is on.
 */
@type("ClusterComputeResource")
public class ClusterDataModel extends DataModel {

   @Property(name="resourcePool")
   public ManagedObjectReference rootRpRef;

   @Relationship(name="resourcePool")
   @Property(name="resourcePool")
   public ManagedObjectReference[] childRps;

   @Property(name="configurationEx.drsConfig.enabled")
   public boolean drsEnabled;
}
