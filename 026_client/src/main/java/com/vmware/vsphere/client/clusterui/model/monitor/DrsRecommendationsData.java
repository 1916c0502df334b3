/*
 * Query binding that fetches a cluster's computed DRS recommendations as an array of grid rows in
 * a single property, with the cluster's identity coming from IdentifiableQueryBinding.
 */
package com.vmware.vsphere.client.clusterui.model.monitor;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("ClusterComputeResource")
public class DrsRecommendationsData extends IdentifiableQueryBinding  {

   @Property(value = "ClusterComputeResource/computedDrsRecommendations")
   public DrsRecommendationGridItemData[] recommendations;

}
