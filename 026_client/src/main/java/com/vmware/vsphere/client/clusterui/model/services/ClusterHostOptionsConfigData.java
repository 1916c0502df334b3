package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Data class with needed values for DPM automation level and thresholds
 * and DPM mode per host.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterHostOptionsConfigData extends ClusterDpmConfigData {

   /**
    * Each cluster host is loaded through a nested query, in addition to the inherited DPM fields.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public ClusterHostOptionsHostData[] hosts;
}
