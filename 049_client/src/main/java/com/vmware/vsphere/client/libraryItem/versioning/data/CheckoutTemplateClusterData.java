/*
 * Query-binding record filled from a ClusterComputeResource. It holds whether DRS is enabled, the
 * privileges granted on the cluster's resource pool (reached through a relationship) and the
 * cluster's own datastore references, all checked by the compute-resource validator.
 */
package com.vmware.vsphere.client.libraryItem.versioning.data;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("ClusterComputeResource")
@SuppressWarnings("squid:S1104")
public class CheckoutTemplateClusterData {
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean drsEnabled;

   @Relationship("ClusterComputeResource/resourcePool")
   @Property("ResourcePool/grantedPrivileges")
   public String[] rpPrivileges;

   @Property("ClusterComputeResource/datastore")
   public ManagedObjectReference[] datastores;
}
