/*
 * Cluster query binding that loads the cluster's hosts as nested legacy host bindings and hands
 * out only those that are connected.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("ClusterComputeResource")
public class ClusterEditHostCustomizationsDataModelLegacy {
   @Relationship("ClusterComputeResource/host")
   @NestedQueryBinding
   public transient EditHostCustomizationsDataLegacy[] availableHosts;

   /**
    * Builds a new array on each call and keeps the source order. A null host list yields an empty
    * array rather than null. Hosts in any other state, or with no state, are dropped.
    */
   public EditHostCustomizationsDataLegacy[] getAvailableHosts() {
      List<EditHostCustomizationsDataLegacy> connectedHosts = new ArrayList<EditHostCustomizationsDataLegacy>();
      if (availableHosts != null) {
         for (EditHostCustomizationsDataLegacy singleHost : availableHosts) {
            if (singleHost.isHostConnected()) {
               connectedHosts.add(singleHost);
            }
         }
      }
      return connectedHosts.toArray(new EditHostCustomizationsDataLegacy[0]);
   }
}
