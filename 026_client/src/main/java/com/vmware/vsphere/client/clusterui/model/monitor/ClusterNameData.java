/*
 * Binding of a ClusterComputeResource query whose single field holds the cluster's name from its
 * name property.
 */
package com.vmware.vsphere.client.clusterui.model.monitor;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * The name of a cluster.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterNameData extends IdentifiableQueryBinding {

   @Property("ClusterComputeResource/name")
   public String name;
}
