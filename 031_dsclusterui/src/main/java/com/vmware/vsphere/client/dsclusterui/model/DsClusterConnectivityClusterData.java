/*
 * Query binding over a compute cluster that carries its name and icon. Through a nested
 * relationship it also carries one host record per member host, and each host record carries its
 * own mounted datastores.
 */
package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Holds general relevant information for cluster.
 */
@QueryBinding("ClusterComputeResource")
public class DsClusterConnectivityClusterData extends IdentifiableQueryBinding {

   @Property("ClusterComputeResource/name")
   public String name;

   @Property("ClusterComputeResource/primaryIconId")
   public String icon;

   /**
    * Relating on host data
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public DsClusterConnectivityHostData[] hosts;
}
