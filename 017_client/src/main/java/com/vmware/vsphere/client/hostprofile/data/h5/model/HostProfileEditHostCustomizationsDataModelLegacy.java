/*
 * Legacy counterpart of the host customization model: it reads the same HostProfile/host
 * relationship but into EditHostCustomizationsDataLegacy rows. getAvailableHosts returns only
 * connected hosts, in their original order, and builds a new array on each call.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("HostProfile")
public class HostProfileEditHostCustomizationsDataModelLegacy {
   @Relationship("HostProfile/host")
   @NestedQueryBinding
   public transient EditHostCustomizationsDataLegacy[] availableHosts;
   
   public EditHostCustomizationsDataLegacy[] getAvailableHosts() {
      //Filter available hosts, non-connected hosts should be filtered.
      List<EditHostCustomizationsDataLegacy> connectedHosts = new ArrayList<EditHostCustomizationsDataLegacy>();
      // A null relationship result gives an empty array, so callers can iterate without a null
      // check.
      if (availableHosts != null) {
         for (EditHostCustomizationsDataLegacy singleHost : availableHosts) {
            // Hosts for which isHostConnected is false are dropped, so a profile with no connected
            // hosts yields a zero-length array.
            if (singleHost.isHostConnected()) {
               connectedHosts.add(singleHost);
            }
         }
      }
      
      return connectedHosts.toArray(new EditHostCustomizationsDataLegacy[0]);
   }
}
