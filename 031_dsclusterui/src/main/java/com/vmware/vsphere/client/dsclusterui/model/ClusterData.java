package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * A cluster with the datastores of each of its hosts, for the connectivity of a datastore cluster.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterData extends IdentifiableQueryBinding {

   @Property("ClusterComputeResource/name")
   public String name;

   @Property("ClusterComputeResource/primaryIconId")
   public String icon;

   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public BaseHostData[] hosts;
}
