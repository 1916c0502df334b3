/*
 * Cluster query binding that loads the cluster's hosts as nested host bindings and hands out only
 * those that are connected.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("ClusterComputeResource")
public class ClusterEditHostCustomizationsDataModel {
   @Relationship("ClusterComputeResource/host")
   @NestedQueryBinding
   public transient EditHostCustomizationsData[] availableHosts;

   /**
    * Builds a new array on each call and keeps the source order. A null host list yields an empty
    * array rather than null. Hosts in any other state, or with no state, are dropped.
    */
   public EditHostCustomizationsData[] getAvailableHosts() {
      List<EditHostCustomizationsData> connectedHosts = new ArrayList<EditHostCustomizationsData>();
      if (availableHosts != null) {
         for (EditHostCustomizationsData singleHost : availableHosts) {
            if (singleHost.isHostConnected()) {
               connectedHosts.add(singleHost);
            }
         }
      }
      return connectedHosts.toArray(new EditHostCustomizationsData[0]);
   }
}
