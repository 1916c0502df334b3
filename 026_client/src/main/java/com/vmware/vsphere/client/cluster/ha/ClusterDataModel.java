/*
 * Query model of a cluster whose datastore property fills the array of datastore managed object
 * references.
 */
package com.vmware.vsphere.client.cluster.ha;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;

/**
 * The datastores of a cluster.
 */
@type("ClusterComputeResource")
public class ClusterDataModel extends DataModel {

   @Property(name="datastore")
   public ManagedObjectReference[] datastores;
}
