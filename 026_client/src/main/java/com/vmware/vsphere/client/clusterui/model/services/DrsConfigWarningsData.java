package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * What the checks of a DRS or DPM change need of a cluster: its vApps and resource pools, whether
 * vSAN is on, and the DPM settings of the cluster and its hosts.
 */
@QueryBinding("ClusterComputeResource")
public class DrsConfigWarningsData {

   /**
    * The vApps at any level under the cluster's root resource pool.
    */
   @Relationship("ClusterComputeResource/resourcePool")
   @Property("ResourcePool/descendantVApp/length")
   public int allVAppsCount;

   /**
    * The resource pools of the cluster, the root pool included.
    */
   @Property("ClusterComputeResource/rps/length")
   public int allResourcePoolsCount;

   @Property("ClusterComputeResource/configurationEx/vsanConfigInfo/enabled")
   public boolean vsanEnabled;

   /**
    * The DPM settings of the same cluster and its hosts.
    */
   @NestedQueryBinding
   public ClusterHostOptionsConfigData hostOptionsData;
}
